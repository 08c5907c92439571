/*
 * Immutable record of one saved place, with its name, coordinates and optional details. The rating
 * stays null unless one is given.
 */
package fr.fendaro.togezer.data.spots

data class SavedPlace(
    val id: String,
    val name: String,
    val category: PlaceCategory = PlaceCategory.OTHER,
    val latitude: Double,
    val longitude: Double,
    val address: String = "",
    val note: String = "",
    val rating: Int? = null,
    val visibility: String = "private"
)
