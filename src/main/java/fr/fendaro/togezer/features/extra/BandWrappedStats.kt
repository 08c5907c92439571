package fr.fendaro.togezer.features.extra

/** Le bilan annuel d'une bande que BandWrappedScreen déroule, diapositive par diapositive. */
data class BandWrappedStats(
    val year: Int,
    val totalEvents: Int,
    val totalPhotos: Int,
    val totalMessages: Int,
    val topPlace: String,
    val topOrganizer: String,
    val longestStreak: Int,
)
