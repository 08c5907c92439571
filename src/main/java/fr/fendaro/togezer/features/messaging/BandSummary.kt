package fr.fendaro.togezer.features.messaging

/** Petit résumé d'une bande. */
data class BandSummary(
    val id: String,
    val name: String,
    val emoji: String = "👥",
    val memberCount: Int = 0
)
