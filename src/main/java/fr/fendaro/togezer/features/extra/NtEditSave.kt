package fr.fendaro.togezer.features.extra

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Overwrites title, kind, colour, places and invitees of the event document (an invitee kept keeps
 * its answer); update fails if the document does not exist.
 */
suspend fun saveNtEdit(
    db: FirebaseFirestore,
    ntId: String,
    context: Context,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    title: MutableState<String>,
    kind: MutableState<String>,
    themeColor: MutableState<String>,
    places: MutableState<List<Pair<String, String>>>,
    invitees: MutableState<List<String>>,
) {
    isSaving.value = true
    try {
        // Les invités déjà là gardent leur entrée et leur réponse ; seuls les nouveaux sont en attente.
        val avant = (db.collection("privateEvents").document(ntId).get().await().get("invitees") as? List<*>).orEmpty()
            .filterIsInstance<Map<*, *>>().associateBy { it["name"] as? String ?: it["displayName"] as? String }
        db.collection("privateEvents").document(ntId).update(
            mapOf(
                "title" to title.value,
                "kind" to kind.value,
                "themeColor" to themeColor.value,
                "places" to places.value.map {
                    mapOf(
                        "name" to it.first,
                        "address" to it.second,
                    )
                },
                "invitees" to invitees.value.map { avant[it] ?: mapOf("name" to it, "rsvp" to "pending") },
                "updatedAt" to Timestamp.now(),
            )
        ).await()
        Toast.makeText(context, "Sauvegardé ✓", Toast.LENGTH_SHORT).show()
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        // Only reset on failure; on success the dialog is dismissed, so the flag stays true.
        isSaving.value = false
    }
}
