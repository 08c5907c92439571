/*
 * Sends the chosen strategy index for the pending intervention. It then clears the intervention
 * id, strategies and selected friend that interveneFriend set.
 */
package fr.fendaro.togezer.features.brain

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun performStrategyAction(
    uid: String?,
    strategyIndex: Int,
    interventionIdState: MutableState<String?>,
    strategiesState: MutableState<List<JSONObject>>,
    selectedFriendUIDState: MutableState<String?>
) {
    val interventionId = interventionIdState.value
    // Nothing is sent or cleared unless an intervention is pending; uid is only checked and is
    // never sent.
    if (interventionId != null && uid != null) {
        val body = JSONObject()
            .put("interventionId", interventionId)
            .put("strategyIndex", strategyIndex)
        TogezerApi.post("/api/compass/act", body)
        strategiesState.value = emptyList()
        interventionIdState.value = null
        selectedFriendUIDState.value = null
    }
}
