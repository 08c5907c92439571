/*
 * Two verification badges, built from either a public profile map or a Firestore document. AUCUN
 * is the shared no-badge value.
 */
package fr.fendaro.togezer.data.trouvable

import com.google.firebase.firestore.DocumentSnapshot

data class Macarons(
    val emailVerified: Boolean = false,
    val phoneVerified: Boolean = false,
) {
    val aucun: Boolean get() = !emailVerified && !phoneVerified

    companion object {
        val AUCUN = Macarons()

        /**
         * Only a Boolean true counts, so a null map, a missing key or any other value gives false.
         */
        fun depuisProfilPublic(data: Map<String, Any?>?): Macarons = Macarons(
            emailVerified = data?.get("emailVerified") == true,
            phoneVerified = data?.get("phoneVerified") == true,
        )

        fun depuis(doc: DocumentSnapshot): Macarons {
            val e164 = doc.getString("phoneE164")
            val verifieE164 = doc.getString("phoneVerifiedE164")
            return Macarons(
                emailVerified = doc.getBoolean("emailVerified") == true,
                phoneVerified = doc.getBoolean("phoneVerified") == true &&
                    !verifieE164.isNullOrBlank() && verifieE164 == e164,
            )
        }
    }
}
