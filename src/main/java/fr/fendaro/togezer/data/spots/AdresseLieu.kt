/*
 * Checks whether coordinates are usable, builds a one-line address from optional parts, and builds
 * a name-and-address label for sharing. Every text part is trimmed by nonVide, and blank parts are
 * dropped before joining.
 */
package fr.fendaro.togezer.data.spots

import kotlin.math.abs

object AdresseLieu {

    /**
     * True only when the address is null or blank and the coordinates pass
     * coordonneesExploitables.
     */
    fun aBesoinDUneAdresse(adresse: String?, latitude: Double, longitude: Double): Boolean =
        (adresse ?: "").isBlank() && coordonneesExploitables(latitude, longitude)

    fun coordonneesExploitables(latitude: Double, longitude: Double): Boolean {
        if (latitude.isNaN() || longitude.isNaN() || latitude.isInfinite() || longitude.isInfinite()) return false
        if (abs(latitude) > 90.0 || abs(longitude) > 180.0) return false
        // 0,0 est traité comme une position absente
        if (latitude == 0.0 && longitude == 0.0) return false
        return true
    }

    fun enUneLigne(
        numero: String?,
        rue: String?,
        ville: String?,
        codePostal: String?,
        pays: String?,
        paysLocal: String?,
    ): String {
        val morceaux = mutableListOf<String>()
        // Number and street are joined with a space, for example "12" and "Rue X" give "12 Rue X".
        // If both are missing, nothing is added.
        listOfNotNull(numero.nonVide(), rue.nonVide()).joinToString(" ").takeIf { it.isNotEmpty() }?.let(morceaux::add)

        val localite = ville.nonVide()
        val cp = codePostal.nonVide()
        when {
            // Postal code goes before town, for example "75001 Paris".
            localite != null && cp != null -> morceaux.add("$cp $localite")
            localite != null -> morceaux.add(localite)
            cp != null -> morceaux.add(cp)
        }

        // Country is left out when it matches paysLocal ignoring case, so the result reads "12 Rue
        // X, 75001 Paris".
        pays.nonVide()?.takeIf { !it.equals(paysLocal.orEmpty(), ignoreCase = true) }?.let(morceaux::add)

        return morceaux.joinToString(", ")
    }

    fun pourLePartage(nom: String, adresse: String?, sansNom: String = ""): String {
        val bout = (adresse ?: "").trim()
        val titre = nom.trim()
        return when {
            bout.isNotEmpty() && titre.isNotEmpty() -> "$titre — $bout"
            bout.isNotEmpty() -> bout
            // When both the trimmed name and the address are empty, the result is sansNom.
            titre.isNotEmpty() -> titre
            else -> sansNom
        }
    }

    private fun String?.nonVide(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * GeocodageInverse.completer uses these to cap lookups per run and to pause between requests.
     */
    const val PAR_OUVERTURE = 10
    const val DELAI_ENTRE_DEUX_MS = 1_200L
}
