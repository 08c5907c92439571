/*
 * Immutable record of a place shown together with its owner's UID, name, initials and display
 * colour.
 */
package fr.fendaro.togezer.data.spots

/**
 * Unlike SavedPlace, it has no rating, and its visibility defaults to "everyone" instead of
 * "private".
 */
data class SharedPlace(
    val id: String,
    val ownerUID: String,
    val ownerName: String,
    val ownerInitials: String = "?",
    val ownerColorHex: String = "#6C5CE7",
    val name: String,
    val category: PlaceCategory = PlaceCategory.OTHER,
    val latitude: Double,
    val longitude: Double,
    val address: String = "",
    val note: String = "",
    val visibility: String = "everyone"
)
