/*
 * Starts an intervention for one friend: it sets loading, records the selected friend and posts
 * the friend's UID. On success it fills the strategy list and intervention id that
 * performStrategyAction later uses.
 */
package fr.fendaro.togezer.features.brain

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONArray
import org.json.JSONObject

suspend fun interveneFriend(
    friendUID: String?,
    loadingInterventionState: MutableState<Boolean>,
    selectedFriendUIDState: MutableState<String?>,
    strategiesState: MutableState<List<JSONObject>>,
    interventionIdState: MutableState<String?>
) {
    loadingInterventionState.value = true
    selectedFriendUIDState.value = friendUID
    val body = JSONObject().put("friendUID", friendUID)
    val result = TogezerApi.post("/api/compass/intervene", body)
    result.onSuccess {
        // A reply without a strategies array yields an empty list.
        val arr = it.optJSONArray("strategies") ?: JSONArray()
        val list = (0 until arr.length()).map { i -> arr.getJSONObject(i) }
        strategiesState.value = list
        interventionIdState.value = it.optString("interventionId")
    }
    // Runs after the request, whether onSuccess ran or not.
    loadingInterventionState.value = false
}
