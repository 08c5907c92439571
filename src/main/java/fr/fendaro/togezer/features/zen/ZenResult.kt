/*
 * Place result with coordinates and types, where rating and photo URL may be null.
 */
package fr.fendaro.togezer.features.zen

data class ZenResult(
    val name: String,
    val vicinity: String,
    val rating: Double?,
    val photoUrl: String?,
    val lat: Double,
    val lng: Double,
    val types: List<String>
)
