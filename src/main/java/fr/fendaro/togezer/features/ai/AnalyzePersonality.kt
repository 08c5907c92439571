/*
 * Asks the server to analyze a band's personalities and puts the returned profiles into Compose
 * state, raising the analyzing flag before the request and lowering it once the request returns.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONArray
import org.json.JSONObject

suspend fun analyzePersonality(bandId: String, analyzing: MutableState<Boolean>, profiles: MutableState<List<JSONObject>>) {
    analyzing.value = true
    val user = FirebaseAuth.getInstance().currentUser ?: return
    val uid = user.uid ?: return

    val body = JSONObject().put("bandId", bandId)
    val r = TogezerApi.post("/api/personality/analyze", body)
    r.onSuccess {
        // If the response has no profiles array, an empty one is used, so a reply of {} gives an
        // empty list instead of an error.
        val arr = it.optJSONArray("profiles") ?: JSONArray()
        profiles.value = (0 until arr.length()).map { i -> arr.getJSONObject(i) }
        // Ten points are awarded only when the analysis succeeded.
        awardPoints(10, "Personality Insights")
    }
    analyzing.value = false
}
