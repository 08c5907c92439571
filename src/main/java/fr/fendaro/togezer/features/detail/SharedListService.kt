/*
 * Keeps an event's shared list in Firestore under events/{eventId}/sharedList. itemsFlow streams
 * the whole list again on every change. addItem, toggleDone and deleteItem each write one document
 * and suspend until Firestore finishes, so collectors see their effects through the next snapshot,
 * not through a return value.
 */
package fr.fendaro.togezer.features.detail

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

object SharedListService {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Each snapshot is mapped in full, in createdAt order. Missing fields become empty text, false
     * or a null assignedTo, and a null snapshot sends an empty list.
     */
    fun itemsFlow(eventId: String): Flow<List<SharedListItem>> = callbackFlow {
        val registration = db.collection("events").document(eventId)
            .collection("sharedList")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, _ ->
                val items = snapshot?.documents?.map { doc ->
                    SharedListItem(
                        id = doc.id,
                        text = doc.getString("text") ?: "",
                        addedBy = doc.getString("addedBy") ?: "",
                        isDone = doc.getBoolean("isDone") ?: false,
                        assignedTo = doc.getString("assignedTo"),
                    )
                } ?: emptyList()
                trySend(items)
            }
        // Removes the listener when the collector cancels, so Firestore stops delivering
        // snapshots.
        awaitClose { registration.remove() }
    }

    /**
     * Item ids are random UUIDs made on the client, and the text is trimmed before it is stored.
     */
    suspend fun addItem(eventId: String, text: String) {
        val uid = FirebaseAuth.getInstance().currentUser
        val docRef = db.collection("events").document(eventId)
            .collection("sharedList").document(UUID.randomUUID().toString())
        docRef.set(mapOf(
            "text" to text.trim(),
            "addedBy" to (uid?.displayName ?: ""),
            "isDone" to false,
            "createdAt" to Timestamp.now(),
        )).await()
    }

    /**
     * The new value is the opposite of the isDone held by the passed item, not of the stored
     * value.
     */
    suspend fun toggleDone(eventId: String, item: SharedListItem) {
        db.collection("events").document(eventId)
            .collection("sharedList").document(item.id)
            .update("isDone", !item.isDone)
            .await()
    }

    suspend fun deleteItem(eventId: String, itemId: String) {
        db.collection("events").document(eventId)
            .collection("sharedList").document(itemId)
            .delete()
            .await()
    }

}
