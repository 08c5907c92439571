/*
 * Overwrites the happening's photoURLs field with the given list in one Firestore update and waits
 * for it. Failures are dropped silently.
 */
package fr.fendaro.togezer.features.happening

import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/** Remplace la liste de photos du happening ; les erreurs sont ignorées. */
internal suspend fun updatePhotoUrls(happening: Happening, newList: List<String>) {
    try {
        FirebaseFirestore.getInstance()
            .collection("happenings").document(happening.id)
            .update("photoURLs", newList)
            .await()
    } catch (e: CancellationException) {
        // Rethrowing cancellation keeps the caller's coroutine cancellable.
        throw e
    } catch (e: Exception) { }
}
