/*
 * Saves a review by adding it as a map to the place document's "reviews" array through
 * addReviewToPlace, run on the IO dispatcher. onSave and onDismiss are called only after the
 * update completes. Cancellation is rethrown so the coroutine ends normally; any other failure is
 * logged and sets saving to false so the caller can try again.
 */
package fr.fendaro.togezer.features.spots

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun savePlaceReview(
    review: PlaceReview,
    onSave: (PlaceReview) -> Unit,
    onDismiss: () -> Unit,
    db: FirebaseFirestore,
    placeId: String,
    saving: MutableState<Boolean>,
) {
    try {
        // visitedAt is stored as a Firestore Timestamp, and photoBase64 is not part of the map.
        val map: Map<String, Comparable<*>> = mapOf(
            "id" to review.id,
            "rating" to review.rating,
            "comment" to review.comment,
            "visitedAt" to Timestamp(review.visitedAt),
            "authorUID" to review.authorUID,
            "authorName" to review.authorName,
        )
        withContext(Dispatchers.IO) {
            addReviewToPlace(db, placeId, map)
        }
        onSave(review)
        onDismiss()
    } catch (
        e: CancellationException,
    ) {
        throw e
    } catch (
        e: Exception,
    ) {
        Log.e("PlaceReview", "🟥 save review: ${e.message}")
        saving.value = false
    }
}
