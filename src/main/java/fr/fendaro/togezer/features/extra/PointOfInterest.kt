/*
 * Holds one map place with its category, coordinates, optional description and rating.
 */
package fr.fendaro.togezer.features.extra

data class PointOfInterest(
    val id: String = "",
    val name: String,
    val category: POICategory,
    val latitude: Double,
    val longitude: Double,
    val description: String = "",
    val rating: Float = 0f
)
