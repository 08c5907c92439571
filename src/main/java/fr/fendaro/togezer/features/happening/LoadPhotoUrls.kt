/*
 * Reads the happening's document once and copies its photoURLs field into the given state. If the
 * field is absent or is not a list, the state gets an empty list. Any other failure leaves the
 * state untouched.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Charge la liste de photos depuis Firestore. Les erreurs sont ignorées.
 */
internal suspend fun loadPhotoUrls(
    happening: Happening,
    photoUrls: MutableState<List<String>>,
) {
    try {
        val snapshot = FirebaseFirestore.getInstance()
            .collection("happenings").document(happening.id)
            .get().await()
        try {
            @Suppress("UNCHECKED_CAST")
            val list = snapshot.get("photoURLs") as? List<String>
            photoUrls.value = list ?: emptyList()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Every other exception is
            // swallowed.
            throw e
        } catch (e: Exception) { }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { }
}
