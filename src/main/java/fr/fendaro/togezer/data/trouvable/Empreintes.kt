package fr.fendaro.togezer.data.trouvable

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

/**
 * Empreintes SHA-256 préfixées des téléphones, e-mails et noms,
 * calculées après normalisation.
 */
object Empreintes {
    /**
     * The prefixes are part of the hashed input, so changing one changes every fingerprint
     * computed with it.
     */
    private const val PREFIXE = "tgz:020:"
    private const val PREFIXE_NOM_COMPLET = "tgz:023:nom:"
    private const val PREFIXE_PRENOM = "tgz:023:prenom:"
    private const val PAYS_DEFAUT = "33"

    /** Blancs JS larges (String.prototype.trim) — tab..CR, espace, NBSP, ogham, exotiques, ideographique, BOM. */
    private val BLANCS_JS = setOf(
        '\t', '\n', '\u000B', '\u000C', '\r', ' ',
        '\u00A0', '\u1680', '\u2028', '\u2029', '\u202F', '\u205F', '\u3000', '\uFEFF',
    )
    private fun estBlancJs(c: Char): Boolean = c in BLANCS_JS || c in '\u2000'..'\u200A'
    private fun trimJs(s: String): String = s.trim { estBlancJs(it) }

    /**
     * E.164 approximatif : chiffres uniquement, '+' en tête conservé, 00→+.
     * Numéros nationaux à 10 chiffres (0…) ou 9 chiffres : zone 33 par défaut.
     * Valeur non normalisable : null.
     */
    fun normaliserTelephone(brut: String?): String? {
        if (brut.isNullOrEmpty()) return null
        var n = trimJs(brut)
            .filter { !estBlancJs(it) && it !in ".-()" }
        if (n.startsWith("00")) n = "+" + n.substring(2)
        if (n.startsWith("+")) {
            val d = n.substring(1).filter { it in '0'..'9' }
            // Keeps 8 to 15 digits; "0033 6 12 34 56 78" becomes "+33612345678".
            return if (d.length in 8..15) "+$d" else null
        }
        val d = n.filter { it in '0'..'9' }
        if (d.isEmpty()) return null
        // "0612345678" gives "+33612345678"; nine digits without a leading zero get the same 33
        // prefix.
        if (d.length == 10 && d.startsWith("0")) return "+$PAYS_DEFAUT" + d.substring(1)  // 0612345678
        if (d.length == 9 && !d.startsWith("0")) return "+$PAYS_DEFAUT" + d              // 612345678
        // Other lengths, such as 8 digits or 10 digits not starting with 0, return null.
        if (d.length in 11..15) return "+$d"                                            // code pays déjà présent
        return null
    }

    /** Minuscules + trim ; valeur invalide ignorée (null). */
    fun normaliserEmail(brut: String?): String? {
        if (brut == null) return null
        val e = trimJs(brut).lowercase()
        val at = e.indexOf('@')
        // Requires exactly one '@' not in first position, no whitespace, and a '.' in the domain
        // that is neither its first nor its last character.
        if (at > 0 && e.indexOf('@', at + 1) < 0 &&
            e.none { estBlancJs(it) } &&
            e.substring(at + 1).let { d -> val p = d.indexOf('.', 1); p in 1 until d.length - 1 }
        ) return e
        return null
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun sha256Hex(texte: String): String =
        MessageDigest.getInstance("SHA-256").digest(texte.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** SHA-256 avec préfixe de pseudonymisation. */
    fun empreinte(identifiant: String): String = sha256Hex(PREFIXE + identifiant)

    /** Empreinte d'un téléphone brut, ou null si non normalisable. */
    fun empreinteTelephone(brut: String?): String? =
        normaliserTelephone(brut)?.let { empreinte(it) }

    /** Empreinte d'un email brut, ou null si invalide. */
    fun empreinteEmail(brut: String?): String? =
        normaliserEmail(brut)?.let { empreinte(it) }

    /**
     * Nom normalisé : minuscules, DÉ-ACCENTUÉ (« José » = « jose »),
     * tout ce qui n'est pas [a-z] sert de séparateur, une suite de séparateurs
     * devient un seul espace, sans espace en tête ni en fin.
     */
    fun normaliserNom(brut: String?): String {
        if (brut.isNullOrEmpty()) return ""
        val sansAccents = Normalizer.normalize(brut, Normalizer.Form.NFD)
            .filter { it.code !in 0x0300..0x036F }
        val b = StringBuilder()
        var espace = false
        for (c in sansAccents.lowercase()) {
            if (c in 'a'..'z') {
                // A space is written only between letters, so runs of separators collapse and no
                // space leads or trails.
                if (espace && b.isNotEmpty()) b.append(' ')
                espace = false
                b.append(c)
            } else espace = true   // séparateur → un espace (canonique)
        }
        return b.toString()
    }

    /**
     * Empreinte d'un nom : préfixe selon la forme — ≥ 2 mots type "nom",
     * un seul mot type "prenom". null si le nom normalisé est vide.
     */
    fun empreinteNom(brut: String?): String? {
        val nom = normaliserNom(brut)
        if (nom.isEmpty()) return null
        // "Jean-Pierre" normalizes to "jean pierre", two words, so it is hashed as a full name.
        val prefixe = if (nom.split(' ').size >= 2) PREFIXE_NOM_COMPLET else PREFIXE_PRENOM
        return sha256Hex(prefixe + nom)
    }
}
