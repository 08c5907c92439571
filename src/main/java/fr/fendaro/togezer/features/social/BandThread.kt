/*
 * Holds one thread's author, ownership, text, reply count, pin and flag state, and creation time
 * in seconds.
 */
package fr.fendaro.togezer.features.social

data class BandThread(
    val id: String,
    val authorName: String = "",
    val isMine: Boolean = false,
    val content: String = "",
    val replyCount: Int = 0,
    val pinned: Boolean = false,
    val flagged: Boolean = false,
    val createdAtSeconds: Long = 0L
)
