package fr.fendaro.togezer.features.status

/**
 * Modèle d'une ambiance ("mood") de statut de présence, FR/EN.
 *
 * Distinct de [StatusPreset] : un mood n'a ni texte libre ni durée d'expiry,
 * seulement un emoji et un libellé bilingue.
 *
 * Pure data — aucune dépendance Compose ni Android.
 */
data class Mood(
    val id: String,
    val emoji: String,
    val fr: String,
    val en: String,
) {
    /** Libellé en anglais si [isEN], sinon en français. */
    fun label(isEN: Boolean): String = if (isEN) en else fr
}
