/*
 * Click callback that records the current user's acceptance of one challenge in the
 * eventChallenges Firestore collection. It raises the response count and adds the uid to
 * acceptedBy, then passes the shared loading and challenges state to loadChallenges.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

internal class ChallengeAcceptAction(
    private val ch: TGZChallenge,
    private val uid: String,
    private val scope: CoroutineScope,
    private val db: FirebaseFirestore,
    private val loading: MutableState<Boolean>,
    private val challenges: MutableState<List<TGZChallenge>>
) : () -> Unit {
    override fun invoke() {
        // The check uses the snapshot captured at construction, so a stale snapshot can still send
        // a write.
        if (!ch.hasAccepted && uid.isNotEmpty()) {
            scope.launch {
                try {
                    db.collection("eventChallenges").document(ch.id).update(
                        "responses", FieldValue.increment(1),
                        "acceptedBy", FieldValue.arrayUnion(uid)
                    ).await()
                } catch (e: CancellationException) { throw e } catch (e: Exception) { return@launch }
                // Runs only after a successful update. Other exceptions end the coroutine without
                // reloading, and cancellation is rethrown.
                loadChallenges(scope, db, loading, uid, challenges)
            }
        }
    }
}
