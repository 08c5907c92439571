/*
 * Parses a JSON status object into an immutable snapshot of phone, email and verification flags,
 * with missing keys falling back to empty, null or false. From it the class derives whether a
 * phone is declared and a completeness score out of ELEMENTS.
 */
package fr.fendaro.togezer.data.trouvable

import org.json.JSONObject

data class EtatTrouvable(
    val phone: String = "",
    val phoneE164: String? = null,
    val email: String = "",
    val emails: List<String> = emptyList(),
    val emailVerified: Boolean = false,
    val phoneVerified: Boolean = false,
    val motDePasse: Boolean = false,
    val trouvableParTelephone: Boolean = false,
    val manques: List<Manque> = emptyList(),
) {
    val telephoneDeclare: Boolean get() = phone.isNotBlank() || !phoneE164.isNullOrBlank()

    /**
     * Counts the true items among phone declared, phone verified, email verified and at least one
     * listed email. For example, a verified phone with no emails scores 2. The single email field
     * is not counted.
     */
    val completude: Int
        get() = listOf(telephoneDeclare, phoneVerified, emailVerified, emails.isNotEmpty())
            .count { it }

    companion object {
        /**
         * Equals the number of criteria counted by completude, so it is the maximum score.
         */
        const val ELEMENTS = 4

        fun depuis(json: JSONObject): EtatTrouvable = EtatTrouvable(
            phone = json.optString("phone", ""),
            // Un numéro vide ou la chaîne "null" signifie l'absence de numéro.
            phoneE164 = json.optString("phoneE164", "").takeIf { it.isNotBlank() && it != "null" },
            email = json.optString("email", ""),
            emails = json.optJSONArray("emails").chaines(),
            emailVerified = json.optBoolean("emailVerified", false),
            phoneVerified = json.optBoolean("phoneVerified", false),
            motDePasse = json.optBoolean("motDePasse", false),
            trouvableParTelephone = json.optBoolean("trouvableParTelephone", false),
            manques = json.optJSONArray("manques")?.let { tab ->
                (0 until tab.length()).mapNotNull { i ->
                    tab.optJSONObject(i)?.let { o ->
                        Manque(o.optString("champ"), o.optString("empeche"))
                    }
                }
            } ?: emptyList(),
        )
    }
}
