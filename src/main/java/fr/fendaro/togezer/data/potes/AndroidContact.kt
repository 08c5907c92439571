/*
 * Holds one contact's names, phones, emails and optional photo, and derives display text from the
 * names.
 */
package fr.fendaro.togezer.data.potes

data class AndroidContact(
    val id: String,
    val givenName: String,
    val familyName: String,
    val phones: List<String>,
    val emails: List<String>,
    val photoUri: String? = null,
) {
    val fullName: String get() = "$givenName $familyName".trim()

    /**
     * Uses the given name's first letter, else the family name's, else "?" when both are empty.
     */
    val initial: String get() {
        val g = givenName.firstOrNull()?.uppercase()
        val f = familyName.firstOrNull()?.uppercase()
        return when {
            g != null -> g.toString()
            f != null -> f.toString()
            else -> "?"
        }
    }
}
