/*
 * Sets isOrchestrating to true on the event's Firestore document and suspends until the write
 * completes. Failures are only logged.
 */
package fr.fendaro.togezer.features.plans

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

private suspend fun startOrchestration(eventId: String) {
    try {
        FirebaseFirestore.getInstance()
            .collection("events").document(eventId)
            .update("isOrchestrating", true)
            .await()
        Log.d("PlansScreen", "🚀 Orchestration demarree pour ${eventId}")
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops. The generic catch below
        // would otherwise swallow it.
        throw ce
    } catch (e: Exception) {
        Log.e("PlansScreen", "🟥 Start orchestration: ${e.message}")
    }
}
