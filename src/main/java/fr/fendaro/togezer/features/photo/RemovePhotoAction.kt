/*
 * Click handler that starts photo removal in the given coroutine scope and returns at once, while
 * RemovePhotoCoroutine does the write and the list update.
 */
package fr.fendaro.togezer.features.photo

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemovePhotoAction(
    private val scope: CoroutineScope,
    private val photoURLs: List<String>,
    private val onPhotoRemoved: (List<String>) -> Unit,
    private val url: String,
    private val db: FirebaseFirestore,
    private val eventId: String,
) : () -> Unit {

    override fun invoke() {
        // Cancelling this scope also cancels a removal still in flight, so the callback may never
        // run.
        scope.launch {
            RemovePhotoCoroutine(
                photoURLs = photoURLs,
                onPhotoRemoved = onPhotoRemoved,
                url = url,
                db = db,
                eventId = eventId,
            ).run()
        }
    }
}
