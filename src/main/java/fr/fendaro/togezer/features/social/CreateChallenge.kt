/*
 * Adds one new challenge document to eventChallenges with likes and responses at zero and the
 * current timestamp, then closes the create form and passes the shared state to loadChallenges. A
 * failed write throws to the caller before those last two steps run, so the form stays open.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

internal suspend fun CoroutineScope.createChallenge(
    db: FirebaseFirestore,
    uid: String,
    displayName: String,
    cat: MutableState<String>,
    eventTitle: MutableState<String>,
    score: MutableIntState,
    text: MutableState<String>,
    showCreate: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    challenges: MutableState<List<TGZChallenge>>
) {
    // Keeps at most two chars of the matching CATS entry's second value. If no entry matches, the
    // emoji is 🎉.
    val emoji = CATS.find { it.first == cat.value }?.second?.take(2) ?: "🎉"
    db.collection("eventChallenges").add(hashMapOf(
        "creatorUID" to uid,
        "creatorName" to displayName,
        "eventTitle" to (eventTitle.value.ifBlank { "Mon événement" }),
        "eventId" to "",
        "category" to cat.value,
        "score" to score.intValue,
        "emoji" to emoji,
        "challengeText" to text.value,
        "photoURL" to null,
        "likes" to 0,
        "responses" to 0,
        "createdAt" to Timestamp.now()
    )).await()
    showCreate.value = false
    loadChallenges(scope, db, loading, uid, challenges)
}
