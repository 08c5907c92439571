/*
 * Holds one direct message; the timestamp may be null, and the photo and voice-note flags default
 * to false.
 */
package fr.fendaro.togezer.features.messaging

import com.google.firebase.Timestamp

data class DirectMessage(
    val id: String,
    val senderUID: String,
    val senderName: String,
    val text: String,
    val timestamp: Timestamp? = null,
    val hasPhoto: Boolean = false,
    val photoURL: String? = null,
    val hasVoiceNote: Boolean = false
)
