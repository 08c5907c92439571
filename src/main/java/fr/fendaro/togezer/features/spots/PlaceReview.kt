package fr.fendaro.togezer.features.spots

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal data class PlaceReview(
    val id: String = UUID.randomUUID().toString(),
    val rating: Int,
    val comment: String = "",
    val photoBase64: String? = null,
    val visitedAt: Date = Date(),
    val authorUID: String = "",
    val authorName: String = "",
) {
    /**
     * The rating must be 0 to 5; for example, 3 gives "★★★☆☆", and any other value makes repeat
     * throw.
     */
    val stars: String get() = "★".repeat(rating) + "☆".repeat(5 - rating)
    val visitedFormatted: String
        get() = SimpleDateFormat("d MMM yyyy", Locale.FRANCE).format(visitedAt)
}
