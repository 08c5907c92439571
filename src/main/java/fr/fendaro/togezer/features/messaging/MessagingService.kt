/*
 * Reads and writes chat data in Firestore for the signed-in user, all under the "conversations"
 * collection, where each conversation document holds a "messages" subcollection. Two callbackFlow
 * functions stream the user's conversations and one conversation's latest messages, and suspend
 * functions add messages and create direct or group conversations. The uid and display name come
 * from FirebaseAuth on every call, never cached. sendMessage writes the message first and then
 * updates the parent's lastMessage and lastMessageAt, which conversationsFlow sorts on.
 */
package fr.fendaro.togezer.features.messaging

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

object MessagingService {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Without a signed-in user both helpers return an empty string, and no caller here checks for
     * that before querying or writing.
     */
    private fun getMyUid() = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    private fun getMyName() = FirebaseAuth.getInstance().currentUser?.displayName ?: ""

    /**
     * Formats 24-hour hours and minutes only, in the device's default time zone, so 9:05 PM
     * becomes "21:05".
     */
    private val dateFmt = SimpleDateFormat("HH:mm", Locale.FRANCE)

    // ── Conversations real-time ───────────────────────────────────────────────
    fun conversationsFlow(): Flow<List<Conversation>> = callbackFlow {
        // Keeps the 30 conversations with the most recent lastMessageAt that list the user in
        // participantUIDs. A null snapshot, as when the listener reports an error, is sent as an
        // empty list.
        val reg = db.collection("conversations")
            .whereArrayContains("participantUIDs", getMyUid())
            .orderBy("lastMessageAt", Query.Direction.DESCENDING)
            .limit(30)
            .addSnapshotListener { snap, _ ->
                val list = snap?.documents?.map { doc ->
                    Conversation(
                        id               = doc.id,
                        type             = doc.getString("type") ?: "direct",
                        participantUIDs  = (doc["participantUIDs"] as? List<String>) ?: emptyList(),
                        participantNames = (doc["participantNames"] as? Map<String, String>) ?: emptyMap(),
                        lastMessage      = doc.getString("lastMessage") ?: "",
                        lastMessageAt    = doc.getTimestamp("lastMessageAt"),
                        title            = doc.getString("title"),
                        emoji            = doc.getString("emoji")
                    )
                } ?: emptyList()
                // trySend does not suspend inside the listener callback and simply drops the list
                // if the channel is already closed.
                trySend(list)
            }
        // Keeps the flow open until the collector cancels, then detaches the Firestore listener.
        awaitClose { reg.remove() }
    }

    // ── Messages real-time ────────────────────────────────────────────────────
    fun messagesFlow(conversationId: String): Flow<List<DirectMessage>> = callbackFlow {
        // Ascending order with limitToLast keeps the 50 newest messages but emits them oldest
        // first, ready for display top to bottom.
        val reg = db.collection("conversations").document(conversationId)
            .collection("messages")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .limitToLast(50L)
            .addSnapshotListener { snap, _ ->
                val list = snap?.documents?.map { doc ->
                    DirectMessage(
                        id            = doc.id,
                        senderUID     = doc.getString("senderUID") ?: "",
                        senderName    = doc.getString("senderName") ?: "",
                        text          = doc.getString("text") ?: "",
                        timestamp     = doc.getTimestamp("timestamp"),
                        hasPhoto      = doc.getBoolean("hasPhoto") ?: false,
                        photoURL      = doc.getString("photoURL"),
                        hasVoiceNote  = doc.getBoolean("hasVoiceNote") ?: false
                    )
                } ?: emptyList()
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    // ── Envoyer un message ────────────────────────────────────────────────────
    suspend fun sendMessage(conversationId: String, text: String) {
        // Blank input writes nothing; otherwise the trimmed text is stored in both the message and
        // the conversation preview.
        if (text.isBlank()) return
        val ref = db.collection("conversations").document(conversationId)
        // The server timestamp is filled in by Firestore, so a locally pending message may read
        // back a null timestamp, which formatTime shows as "".
        ref.collection("messages").add(
            hashMapOf(
                "senderUID"  to getMyUid(),
                "senderName" to getMyName(),
                "text"       to text.trim(),
                "timestamp"  to FieldValue.serverTimestamp()
            )
        ).await()
        // Runs only after the message add completes; if this update throws, the message stays
        // written while the preview keeps its old values.
        ref.update(
            mapOf(
                "lastMessage"   to text.trim(),
                "lastMessageAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    // ── Créer ou trouver une conversation directe ─────────────────────────────
    suspend fun createConversation(otherUID: String, otherName: String): String {
        // Chercher si une conversation directe existe déjà
        val existing = db.collection("conversations")
            .whereEqualTo("type", "direct")
            .whereArrayContains("participantUIDs", getMyUid())
            .get().await()

        // The query returns every direct conversation of the user, and this filter keeps one whose
        // members are exactly two and include otherUID, so [me, B] matches B but [me, B, C] does
        // not.
        val found = existing.documents.firstOrNull { doc ->
            val uids = doc["participantUIDs"] as? List<String> ?: emptyList()
            uids.contains(otherUID) && uids.size == 2
        }
        if (found != null) return found.id

        // Créer nouvelle conversation
        val newId = UUID.randomUUID().toString()
        // Unlike messages, these timestamps come from the client clock.
        db.collection("conversations").document(newId).set(
            hashMapOf(
                "type"             to "direct",
                "participantUIDs"  to listOf(getMyUid(), otherUID),
                "participantNames" to mapOf(getMyUid() to getMyName(), otherUID to otherName),
                "lastMessage"      to "",
                "lastMessageAt"    to Timestamp.now(),
                "createdAt"        to Timestamp.now()
            )
        ).await()
        return newId
    }

    // ── Créer une conversation groupe ─────────────────────────────────────────
    suspend fun createGroupConversation(title: String, memberUIDs: List<String>, memberNames: Map<String, String>): String {
        val newId = UUID.randomUUID().toString()
        // Adds the creator once, so members [B, C] for creator A become [B, C, A], and [A, B]
        // stays [A, B].
        val allUIDs = (memberUIDs + getMyUid()).distinct()
        // Works on a copy, so the caller's map is untouched, and the creator's own name replaces
        // any entry passed for that uid.
        val allNames = memberNames.toMutableMap()
        allNames[getMyUid()] = getMyName()
        db.collection("conversations").document(newId).set(
            hashMapOf(
                "type"             to "group",
                "participantUIDs"  to allUIDs,
                "participantNames" to allNames,
                "title"            to title,
                "lastMessage"      to "",
                "lastMessageAt"    to Timestamp.now(),
                "createdAt"        to Timestamp.now()
            )
        ).await()
        return newId
    }

    /**
     * A null timestamp gives an empty string rather than a time.
     */
    fun formatTime(ts: Timestamp?): String {
        if (ts == null) return ""
        return dateFmt.format(ts.toDate())
    }
}
