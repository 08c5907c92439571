/*
 * Holds one chat message's sender, text and optional Firestore timestamp.
 */
package fr.fendaro.togezer.features.chat

import com.google.firebase.Timestamp

data class ChatMessage(
    val id: String,
    val uid: String,
    val name: String,
    val text: String,
    val timestamp: Timestamp? = null
)
