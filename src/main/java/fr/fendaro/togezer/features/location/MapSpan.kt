/*
 * Latitude and longitude deltas giving an area's size, without a center point.
 */
package fr.fendaro.togezer.features.location

data class MapSpan(
    val latitudeDelta: Double,
    val longitudeDelta: Double
)
