/*
 * Deletes a photo URL from an event in Firestore, then passes the shortened list to a callback,
 * but only if the write succeeded.
 */
package fr.fendaro.togezer.features.photo

import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class RemovePhotoCoroutine(
    private val photoURLs: List<String>,
    private val onPhotoRemoved: (List<String>) -> Unit,
    private val url: String,
    private val db: FirebaseFirestore,
    private val eventId: String,
) {

    suspend fun run() {
        // This list is built from the list passed in and is not reread from Firestore, so [a, b,
        // a] minus a gives [b].
        val updated = photoURLs.filter { it != url }
        try {
            withContext(Dispatchers.IO) {
                RemovePhotoUrlTask(db, eventId, url)().await()
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (exception: Exception) {
            return
        }
        try {
            onPhotoRemoved(updated)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (exception: Exception) {
        }
    }
}
