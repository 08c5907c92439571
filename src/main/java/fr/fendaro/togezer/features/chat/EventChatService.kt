/*
 * Reads and writes the chat subcollection under events/{eventId}/chat in Firestore. messagesFlow
 * wraps a snapshot listener as a Flow that re-emits the latest 50 messages on every change. send
 * adds a message stamped with the signed-in user and a server timestamp.
 */
package fr.fendaro.togezer.features.chat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

object EventChatService {

    private val db = FirebaseFirestore.getInstance()

    fun messagesFlow(eventId: String): Flow<List<ChatMessage>> = callbackFlow {
        // Latest 50 messages, oldest first
        val reg = db.collection("events").document(eventId)
            .collection("chat")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .limitToLast(50)
            .addSnapshotListener { snap, _ ->
                val list = snap?.documents?.map { doc ->
                    ChatMessage(
                        id        = doc.id,
                        uid       = doc.getString("uid")       ?: "",
                        name      = doc.getString("name")      ?: "",
                        text      = doc.getString("text")      ?: "",
                        timestamp = doc.getTimestamp("timestamp")
                    )
                } ?: emptyList()
                // A null snapshot, as on a listener error, emits an empty list.
                trySend(list)
            }
        // Removes the listener once the collector cancels.
        awaitClose { reg.remove() }
    }

    suspend fun send(eventId: String, text: String) {
        // When no user is signed in, nothing is sent.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val name = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
        // Blank text is skipped, and other text is stored trimmed, so "  hi " becomes "hi".
        if (text.isBlank()) return
        // The read list starts with only the sender, and await suspends until Firestore accepts
        // the write.
        db.collection("events").document(eventId).collection("chat")
            .add(hashMapOf(
                "uid"       to uid,
                "name"      to name,
                "text"      to text.trim(),
                "timestamp" to FieldValue.serverTimestamp(),
                "read"      to listOf(uid)
            ))
            .await()
    }
}
