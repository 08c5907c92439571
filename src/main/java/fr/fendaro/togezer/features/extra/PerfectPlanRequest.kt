/*
 * Posts the band name, the member list and the member count to the perfect-plan endpoint, then
 * copies the reply into Compose states. On failure only planTextState changes, so title and place
 * keep their earlier values.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

// Asks the server for a plan for the band and stores the answer in the given states.
suspend fun perfectPlanRequest(
    bandName: String,
    memberNames: List<String>,
    loadingState: MutableState<Boolean>,
    planTextState: MutableState<String>,
    planTitleState: MutableState<String>,
    planPlaceState: MutableState<String>,
) {
    loadingState.value = true
    val body = JSONObject()
        .put("bandName", bandName)
        .put("members", memberNames.joinToString(", "))
        .put("count", memberNames.size)
    val result = TogezerApi.post(
        "/api/ai/perfect-plan",
        body,
    )
    val error = result.exceptionOrNull()
    if (error == null) {
        val response = result.getOrThrow()
        planTextState.value =
            response.optString("plan", response.optString("suggestion", "Pas de plan généré"))
        val title = response.optString("title", "$bandName — Plan parfait")
        planTitleState.value = title
        val place = response.optString("place", "")
        planPlaceState.value = place
    }
    else {
        planTextState.value = "Erreur: ${error.message}"
    }
    loadingState.value = false
}
