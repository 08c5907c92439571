package fr.fendaro.togezer.features.extra

// ════════════════════════════════════════════════════════════════════════════
// NORMALISATION TÉLÉPHONE
// ════════════════════════════════════════════════════════════════════════════

/** Normalise un numéro de téléphone en format E.164 (+33XXXXXXXXX). */
object PhoneNormalizer {

    /**
     * Normalise [phone] en format E.164.
     * - "0612345678" → "+33612345678"
     * - "+33 6 12 34 56 78" → "+33612345678"
     * - "33612345678" → "+33612345678"
     */
    fun normalize(phone: String): String {
        // Supprimer espaces, tirets, parenthèses
        val clean = phone.replace(Regex("[^0-9+]"), "")
        // Order matters: "+33" is checked before "33", so an input already in E.164 is not
        // prefixed twice.
        return when {
            clean.startsWith("+33") -> clean
            // A French national number has 10 digits, e.g. "0612345678" gives "+33612345678".
            clean.startsWith("0") && clean.length == 10 -> "+33" + clean.substring(1)
            clean.startsWith("33") && clean.length == 11 -> "+$clean"
            else -> clean
        }
    }

    /** Valide si le numéro semble être au format E.164 valide. */
    fun isValid(phone: String): Boolean {
        val e164 = normalize(phone)
        // Only the plus sign and a minimum length of 10 are checked, e.g. "+336123" is rejected.
        return e164.startsWith("+") && e164.length >= 10
    }

    /** Affiche le numéro formaté joliment : 06 12 34 56 78 */
    fun formatDisplay(phone: String): String {
        val e164 = normalize(phone)
        // Any other number falls back to the raw input, not the normalized one.
        return if (e164.length >= 10 && e164.startsWith("+33")) {
            // Dropping "+33" and adding "0" restores the national form, e.g. "+33612345678" gives
            // "0612345678".
            val local = "0" + e164.substring(3)
            "${local.substring(0,2)} ${local.substring(2,4)} ${local.substring(4,6)} ${local.substring(6,8)} ${local.substring(8)}"
        } else phone
    }
}
