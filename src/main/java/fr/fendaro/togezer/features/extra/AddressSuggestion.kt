/*
 * Holds one suggested place with its name, address, lat and lon.
 */
package fr.fendaro.togezer.features.extra

data class AddressSuggestion(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
)
