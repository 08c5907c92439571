/*
 * Builds a comment with a fresh UUID and the current timestamp and writes it to Firestore. It then
 * appends the same comment to the local list, so the UI shows it without reloading. The sending
 * flag is cleared whether the write succeeds or fails.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCdcComment(
    text: String,
    db: FirebaseFirestore,
    cdc: CoupDeCoeur,
    comments: MutableState<List<CDCComment>>,
    sending: MutableState<Boolean>
) {
    val user = FirebaseAuth.getInstance().currentUser
    // Falls back to a fixed name when nobody is signed in or the user has no display name.
    val authorName = user?.displayName ?: "Toi"
    val newComment: Map<String, Comparable<*>> =
        mapOf(
            "id" to UUID.randomUUID().toString(),
            "authorName" to authorName,
            "text" to text,
            "date" to Timestamp.now()
        )
    try {
        withContext(Dispatchers.IO) { addCdcComment(db, cdc, newComment) }
        // Reusing the map's id and date keeps the local copy identical to the stored one.
        comments.value =
            comments.value +
                CDCComment(
                    id = newComment["id"] as String,
                    authorName = authorName,
                    text = text,
                    date = newComment["date"] as Timestamp
                )
        sending.value = false
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        sending.value = false
    }
}
