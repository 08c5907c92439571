/*
 * Holds one parking entry from fetchParking; capacity and fee may be null.
 */
package fr.fendaro.togezer.features.detail

data class ParkingSpot(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val distanceMeters: Int,
    val capacity: Int?,
    val fee: String?
)
