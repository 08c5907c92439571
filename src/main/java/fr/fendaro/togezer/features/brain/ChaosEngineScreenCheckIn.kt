/*
 * Records a check-in for one step of a chaos adventure, then reloads that adventure so the
 * caller's Compose state shows the server's view.
 */
package fr.fendaro.togezer.features.brain

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONObject

internal suspend fun checkInToChaos(
    stepNum: Int,
    checkingIn: MutableState<Boolean>,
    chaosId: MutableState<String>,
    adventure: MutableState<JSONObject?>,
) {
    checkingIn.value = true
    val user = FirebaseAuth.getInstance().currentUser ?: return
    val uid = user.uid ?: return
    // Send check-in
    val body = JSONObject().put("stepNumber", stepNum)
    // The POST result is not inspected, so the refresh below runs whether or not it succeeded.
    TogezerApi.post("/api/brain/chaos/${chaosId.value}/checkin", body)
    // Refresh adventure state
    val result = TogezerApi.get("/api/brain/chaos/${chaosId.value}?uid=$uid")
    // On failure, adventure keeps its previous value.
    result.onSuccess { json ->
        adventure.value = json.optJSONObject("adventure")
    }
    checkingIn.value = false
}
