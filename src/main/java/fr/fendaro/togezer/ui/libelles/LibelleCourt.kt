package fr.fendaro.togezer.ui.libelles

/**
 * Le couple libellé plein / libellé court.
 *
 * @param complet le libellé plein.
 * @param court le libellé court, utilisé quand le plein ne tient pas.
 */
data class LibelleCourt(
    val complet: String,
    val court: String,
) {
    /** Le libellé qui tient dans [largeur] px à [taille]. */
    fun pour(largeur: Float, taille: Float): String =
        if (Repartition.largeurTexte(complet, taille) <= largeur) complet else court
}
