/*
 * Holds one pulse post as an immutable record; every field but id has a default, and the like and
 * comment counts and the liked check are all read from its lists.
 */
package fr.fendaro.togezer.features.pulse

import com.google.firebase.Timestamp

data class PulseItem(
    val id: String,
    val authorUID: String = "",
    val authorName: String = "",
    val text: String = "",
    val hashtags: List<String> = emptyList(),
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val address: String = "",
    val visibility: String = "private",
    val photoURL: String? = null,
    val likes: List<String> = emptyList(),
    val comments: List<PulseComment> = emptyList(),
    val createdAt: Timestamp? = null,
    val status: String = "sent",
) {
    val likeCount: Int get() = likes.size
    val commentCount: Int get() = comments.size

    /**
     * A null uid gives false without searching the likes list.
     */
    fun isLiked(uid: String?): Boolean = uid != null && likes.contains(uid)
}
