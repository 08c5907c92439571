package fr.fendaro.togezer.features.guidance

/**
 * Etat de navigation en cours.
 */
data class NavigationState(
    val isNavigating: Boolean = false,
    val destinationLatitude: Double? = null,
    val destinationLongitude: Double? = null,
    val destinationName: String? = null,
    val startedAt: Long? = null
)
