/*
 * Holds one reply's author, text, flag state and creation time in seconds.
 */
package fr.fendaro.togezer.features.social

data class BandReply(
    val id: String,
    val authorName: String = "",
    val content: String = "",
    val flagged: Boolean = false,
    val createdAtSeconds: Long = 0L
)
