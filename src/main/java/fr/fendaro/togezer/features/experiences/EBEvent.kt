package fr.fendaro.togezer.features.experiences

/**
 * Immutable DTO for event data.
 */
data class EBEvent(
    val id: String,
    val name: String,
    val description: String,
    val url: String,
    val startDate: String?,
    val logo: String?,
    val isFree: Boolean,
    val venueName: String?,
    val venueCity: String?,
    val minPrice: String?,
    val isSoldOut: Boolean,
)
