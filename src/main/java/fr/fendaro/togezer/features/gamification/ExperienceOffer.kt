package fr.fendaro.togezer.features.gamification

/**
 * Représente une suggestion d'expérience pour un voyage.
 */
data class ExperienceOffer(
    val id: String,
    val title: String,
    val description: String,
    val category: String,
    val priceEur: Double? = null,
    val durationMinutes: Int? = null,
    val imageURL: String? = null,
    val bookingURL: String? = null,
    val provider: String = "viator",
)
