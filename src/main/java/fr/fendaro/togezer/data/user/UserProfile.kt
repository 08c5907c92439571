/*
 * Holds one user's profile with a default for every field, so it can be built with no arguments,
 * plus two derived names worked out on each read.
 */
package fr.fendaro.togezer.data.user

data class UserProfile(
	val uid: String = "",
	val email: String = "",
	val firstName: String = "",
	val lastName: String = "",
	val displayName: String = "",
	val phone: String = "",
	val phoneE164: String = "",
	val phoneVerified: Boolean = false,
	val phoneVerifiedE164: String = "",
	val emailVerified: Boolean = false,
	val emails: List<String> = emptyList(),
	val photoURL: String = "",
	val isPremium: Boolean = false,
	val isGuest: Boolean = false,
	val accountTier: String = "standard",
	val status: String = "approved",
	val language: String = "fr"
) {
	/**
	 * Uses the first character of firstName, then displayName, then email, uppercased; an empty
	 * field gives null and falls through, so an empty firstName with displayName "léa" yields "L",
	 * and all three empty yield "?".
	 */
	val initial: String
		get() = firstName.firstOrNull()?.uppercase()
			?: displayName.firstOrNull()?.uppercase()
			?: email.firstOrNull()?.uppercase()
			?: "?"

	/**
	 * Worked out on each access by NomAffiche.de, with null passed as the fourth argument.
	 */
	val fullName: String
		get() = NomAffiche.de(firstName, lastName, displayName, null)
}
