package fr.fendaro.togezer.features.nt

/**
 * UI representation of an NT place.
 */
data class NTPlaceUI(
    val name: String,
    val address: String,
    val emoji: String = "📍"
)
