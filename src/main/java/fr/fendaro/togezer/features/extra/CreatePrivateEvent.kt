/*
 * Creates a private event in Firestore from the current values of the dialog's Compose state
 * holders, then reports the outcome in a Toast. isCreating is raised before any work starts. A
 * successful write shows a confirmation and calls onDismiss. Any other exception shows its message
 * and lowers isCreating again, and coroutine cancellation is passed through untouched.
 */
package fr.fendaro.togezer.features.extra

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Crée le document Firestore de l'événement privé.
 */
internal suspend fun createPrivateEvent(
    context: Context,
    onDismiss: () -> Unit,
    isCreating: MutableState<Boolean>,
    invitees: MutableState<List<String>>,
    placeName: MutableState<String>,
    placeAddress: MutableState<String>,
    title: MutableState<String>,
    kind: MutableState<String>,
    kindEmoji: MutableState<String>,
    themeColor: MutableState<String>
) {
    isCreating.value = true
    try {
        val eventId = UUID.randomUUID().toString()
        val firebaseAuth = FirebaseAuth.getInstance()
        val organizerUid = firebaseAuth.currentUser?.uid ?: ""

        // Format des invitées
        val inviteesList = invitees.value.map { mapOf("name" to it, "rsvp" to "pending") }
        // Lieu de rencontre
        val placesList = if (placeName.value.isNotBlank()) {
            // Only a non-blank name yields a place, and the address is stored as typed. For
            // example, name "Café" with a blank address gives one entry whose address is blank,
            // while a blank name gives an empty list.
            listOf(mapOf("name" to placeName.value, "address" to placeAddress.value))
        } else emptyList()

        // The random UUID becomes the document id, and await suspends until the write succeeds or
        // throws into the catch below.
        FirebaseFirestore.getInstance()
            .collection("privateEvents")
            .document(eventId)
            .set(hashMapOf(
                "title" to title.value,
                "kind" to kind.value,
                "kindEmoji" to kindEmoji.value,
                "themeColor" to themeColor.value,
                "primaryOrganizer" to organizerUid,
                "status" to "draft",
                "invitees" to inviteesList,
                "places" to placesList,
                "startDate" to Timestamp.now(),
                "createdAt" to Timestamp.now(),
                "platform" to "android"
            )).await()

        Toast.makeText(
            context,
            "${kindEmoji.value} Notre Togezer créé !",
            Toast.LENGTH_SHORT
        ).show()
        onDismiss()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as an error by the generic
        // handler below.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        isCreating.value = false
    }
}
