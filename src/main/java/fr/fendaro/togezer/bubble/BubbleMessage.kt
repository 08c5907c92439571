/*
 * Holds one message: its id, text, sender uid and name, timestamp, and whether it is mine.
 */
package fr.fendaro.togezer.bubble

data class BubbleMessage(
    val id: String,
    val text: String,
    val senderUID: String,
    val senderName: String,
    val timestamp: Long,
    val isMine: Boolean
)
