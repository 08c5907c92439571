/*
 * Center coordinate plus north-south and east-west extents in meters describing an area.
 */
package fr.fendaro.togezer.features.location

data class MapRegion(
    val latitude: Double,
    val longitude: Double,
    val latitudinalMeters: Double,
    val longitudinalMeters: Double
)
