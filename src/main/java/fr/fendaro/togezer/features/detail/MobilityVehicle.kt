/*
 * Holds one vehicle's position and its distance in meters, and batteryPercent may be null.
 */
package fr.fendaro.togezer.features.detail

public data class MobilityVehicle(
    val operator: String,
    val type: String,
    val distanceMeters: Int,
    val latitude: Double,
    val longitude: Double,
    val batteryPercent: Int?
)
