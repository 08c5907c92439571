/*
 * Fetches a band's saved personality profiles and turns the profiles array into a list, awarding
 * no points; loading is cleared after success or failure.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONArray
import org.json.JSONObject

suspend fun loadPersonalityProfiles(bandId: String, profiles: MutableState<List<JSONObject>>, loading: MutableState<Boolean>) {
    val r = TogezerApi.get("/api/personality/band/$bandId")
    r.onSuccess {
        val arr = it.optJSONArray("profiles") ?: JSONArray()
        // Element i of the array becomes entry i of the list, so server order is kept.
        profiles.value = (0 until arr.length()).map { i -> arr.getJSONObject(i) }
    }
    loading.value = false
}
