package fr.fendaro.togezer.data.spots

import java.util.Locale

/**
 * Proposition d'ajout d'un lieu.
 *
 * Signature stable d'un lieu (nom + coordonnees) : sert d'une part a ne
 * plus proposer un lieu deja ecarte, d'autre part a reconnaitre un lieu
 * deja enregistre.
 */
object PropositionLieu {

    /** Cle de stockage des signatures des lieux ecartes. */
    const val CLE_ECARTES = "togezer.lieux.proposition.ecartes"

    /**
     * Coordinates are rounded to four decimals and the name is trimmed and lower-cased. Example:
     * 48.85661, 2.35222, " Gare " gives "48.8566,2.3522|gare".
     */
    fun signature(nom: String, latitude: Double, longitude: Double): String {
        // Locale.US keeps a dot as decimal separator, so signatures stay identical whatever the
        // device locale.
        return "%.4f,%.4f|%s".format(Locale.US, latitude, longitude, nom.trim().lowercase())
    }

    /**
     * Le lieu doit-il etre propose comme candidat d'ajout ?
     *
     * - nom vide -> jamais ;
     * - coordonnees inexploitables -> jamais ;
     * - signature deja ecartee -> jamais ;
     * - deja dans les lieux enregistres -> jamais.
     */
    fun aProposer(
        nom: String,
        latitude: Double,
        longitude: Double,
        dejaEnregistres: List<Triple<String, Double, Double>>,
        ecartes: Set<String>,
    ): Boolean {
        if (nom.trim().isEmpty()) return false
        if (!AdresseLieu.coordonneesExploitables(latitude, longitude)) return false
        val signature = signature(nom, latitude, longitude)
        if (signature in ecartes) return false
        // Saved places are compared by signature, so small coordinate or case differences still
        // match.
        return dejaEnregistres.none { (dejaNom, dejaLat, dejaLon) ->
            signature(dejaNom, dejaLat, dejaLon) == signature
        }
    }
}
