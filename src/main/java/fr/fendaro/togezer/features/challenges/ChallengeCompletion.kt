/*
 * Posts a challenge completion for the signed-in user and, on success, marks that challenge
 * completed and updates the caller's shared Compose counters.
 */
package fr.fendaro.togezer.features.challenges

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

internal suspend fun completeChallenge(
    challenge: ChallengeItem,
    weekId: MutableState<String>,
    challenges: MutableState<List<ChallengeItem>>,
    completedCount: MutableIntState,
    totalPoints: MutableIntState
) {
    // Only signed-in users can complete a challenge
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    val body = JSONObject().put("challengeId", challenge.id).put("weekId", weekId.value)
    TogezerApi.post("/api/challenges/complete", body).onSuccess {
                // A missing pointsAwarded adds 0 instead of failing.
                val pts = it.optInt("pointsAwarded", 0)
                // Assigns a new list so the state change is observed: completing b in [a, b]
                // yields [a, b with completed true].
                challenges.value = challenges.value.map { c -> if (c.id == challenge.id) c.copy(completed = true) else c }
                completedCount.intValue++
                totalPoints.intValue += pts
            }
}
