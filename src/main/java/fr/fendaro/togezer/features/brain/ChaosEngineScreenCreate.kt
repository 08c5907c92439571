/*
 * Starts a chaos adventure for a band and its chosen members, and stores the returned id and
 * adventure in the caller's Compose state.
 */
package fr.fendaro.togezer.features.brain

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun createChaos(
    bandId: String,
    memberUIDs: List<String>,
    launching: MutableState<Boolean>,
    chaosId: MutableState<String>,
    adventure: MutableState<JSONObject?>,
) {
    launching.value = true
    val user = FirebaseAuth.getInstance().currentUser ?: return
    val uid = user.uid ?: return
    val body = JSONObject()
        .put("bandId", bandId)
        .put("memberUIDs", JSONArray(memberUIDs))
    val result = TogezerApi.post("/api/brain/chaos", body)
    // On failure, chaosId and adventure keep their previous values; checkInToChaos builds its URLs
    // from chaosId.
    result.onSuccess { json ->
        chaosId.value = json.optString("chaosId")
        adventure.value = json.optJSONObject("adventure")
    }
    launching.value = false
}
