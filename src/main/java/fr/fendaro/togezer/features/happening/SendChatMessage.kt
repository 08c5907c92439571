package fr.fendaro.togezer.features.happening

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Envoie un message dans le chat du Happening. Stocke le nom réel ou
 * "Anonyme" selon anonymousMode.
 */
internal suspend fun sendChatMessage(
    db: FirebaseFirestore,
    happeningId: String,
    myUid: String,
    anonymousMode: Boolean,
    myName: String,
    text: String,
) {
    // createdAt takes the server's clock, so message order does not depend on the device; uid is
    // stored even when the name is hidden.
    db.collection("happenings").document(happeningId).collection("chat")
        .add(
            mapOf(
                "uid" to myUid,
                "name" to if (anonymousMode) "Anonyme" else myName,
                "text" to text,
                "isAnonymous" to anonymousMode,
                "createdAt" to FieldValue.serverTimestamp()
            )
        ).await()
}
