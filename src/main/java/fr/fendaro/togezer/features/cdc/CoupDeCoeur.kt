/*
 * Models one shared place entry and derives, from its likes, comments and ratings lists, the
 * counts, a per-user like check and a mean rating.
 */
package fr.fendaro.togezer.features.cdc

import com.google.firebase.Timestamp

data class CoupDeCoeur(
    val id: String,
    val title: String,
    val description: String = "",
    val price: Double? = null,
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val authorUID: String = "",
    val authorName: String = "",
    val visibility: String = "everyone",
    val tags: List<String> = emptyList(),
    val photoURL: String? = null,
    val likes: List<String> = emptyList(),
    val comments: List<CDCComment> = emptyList(),
    val ratings: List<CDCRating> = emptyList(),
    val createdAt: Timestamp? = null
) {
    val likeCount: Int get() = likes.size
    val commentCount: Int get() = comments.size

    /**
     * A null uid always gives false; a uid stored twice still matches once here but adds two to
     * likeCount.
     */
    fun isLiked(uid: String?): Boolean = uid != null && likes.contains(uid)

    /**
     * Empty ratings give 0.0 instead of the NaN that average() returns; values 4 and 5 give 4.5.
     */
    val averageRating: Double
        get() = if (ratings.isEmpty()) 0.0 else ratings.map { it.value }.average()
}
