package fr.fendaro.togezer.data.events

import java.util.Date

/**
 * Reconnaissance de la forme d'une date lue dans un brouillon.
 *
 * Une date en texte libre, comme « chaque samedi » ou « avant les grandes
 * vacances », n'est pas une vraie date : on doit savoir la reconnaître pour la
 * passer à blanc.
 *
 * Une date absente n'est pas une date abîmée : elle reste donc telle quelle.
 *
 * Ne parle pas au réseau.
 */
object BrouillonDate {

    /** Ce qu'une date brouillon représente. */
    sealed class Forme {
        /** Rien : l'absence de date, reste tel quel. */
        data object Absente : Forme()

        /** Une vraie date, reconnaissable. */
        data object Reelle : Forme()

        /**
         * Du texte qui n'est pas une date. Ce sont ces dates qu'on passe à
         * blanc. `brut` garde le texte, sans espaces autour.
         */
        data class TexteLibre(val brut: String) : Forme()
    }

    /** ISO du jour : AAAA-MM-JJ. */
    private val ISO_JOUR = Regex("""^(\d{4})-(\d{2})-(\d{2})$""")

    /** Un instant ISO : AAAA-MM-JJThh:mm, secondes et fuseau facultatifs. */
    private val ISO_INSTANT = Regex("""^\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?$""")

    /** La date affichée sur le téléphone : JJ/MM/AAAA. */
    private val JOUR_FR = Regex("""^(\d{1,2})/(\d{1,2})/(\d{4})$""")

    /**
     * Dit ce qu'est une valeur lue dans un brouillon, sans erreur : si l'on ne
     * reconnaît pas, on ne devine pas, on le signale à part.
     */
    fun forme(valeur: Any?): Forme = when (valeur) {
        // A type other than text, number or Date is treated like no date, so it is never counted
        // for removal.
        null -> Forme.Absente
        // Un nombre ou une Date : ce n'est jamais du texte libre.
        is Number -> Forme.Reelle
        is Date -> Forme.Reelle
        is String -> lireTexte(valeur)
        else -> Forme.Absente
    }

    /**
     * Vrai si la date est du texte libre et doit donc être passée à blanc.
     * L'absence de date n'est pas comptée.
     */
    fun aSupprimer(valeur: Any?): Boolean = forme(valeur) is Forme.TexteLibre

    /** Combien, dans une liste de dates de brouillon, sont à passer à blanc. */
    fun compter(valeurs: List<Any?>): Int = valeurs.count { aSupprimer(it) }

    private fun lireTexte(brut: String): Forme {
        val texte = brut.trim()
        // Blank or whitespace-only text counts as an absent date, not free text, so it is never
        // purged.
        if (texte.isEmpty()) return Forme.Absente

        // Un nombre pur est pris pour une vraie date.
        if (texte.toDoubleOrNull() != null) return Forme.Reelle

        // Instants are checked before the day pattern, because "2024-05-01T10:00" would not match
        // the anchored day pattern and would otherwise fall through to free text.
        if (ISO_INSTANT.matches(texte)) return Forme.Reelle

        // A day that has the ISO shape but an impossible month or day, such as 2024-13-01, is
        // reported as free text rather than rejected.
        ISO_JOUR.find(texte)?.let { m ->
            val mois = m.groupValues[2].toInt()
            val jour = m.groupValues[3].toInt()
            return if (jourValide(mois, jour)) Forme.Reelle else Forme.TexteLibre(texte)
        }

        JOUR_FR.find(texte)?.let { m ->
            val mois = m.groupValues[2].toInt()
            // The French form puts the day first, so "03/04/2024" reads as 3 April: group 1 is the
            // day and group 2 is the month.
            val jour = m.groupValues[1].toInt()
            return if (jourValide(mois, jour)) Forme.Reelle else Forme.TexteLibre(texte)
        }

        // Anything no pattern recognised, for example "chaque samedi", is kept trimmed in the
        // result.
        return Forme.TexteLibre(texte)
    }

    /** Mois de 1 à 12 et jour de 1 à 31, sans tenir compte de la longueur du mois. */
    private fun jourValide(mois: Int, jour: Int) = mois in 1..12 && jour in 1..31
}
