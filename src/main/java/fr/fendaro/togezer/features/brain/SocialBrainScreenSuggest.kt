/*
 * Asks the server for a suggestion for a band and shows it through Compose state, with
 * loadingSuggestion true during the request.
 */
package fr.fendaro.togezer.features.brain

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONObject

internal suspend fun requestSuggestion(
    bandId: String,
    loadingSuggestion: MutableState<Boolean>,
    suggestion: MutableState<JSONObject?>,
) {
    val user = FirebaseAuth.getInstance().currentUser ?: return
    val uid = user.uid ?: return
    // Set only after the signed-in check, so an early return leaves the flag untouched.
    loadingSuggestion.value = true
    val body = JSONObject().put("bandId", bandId)
    val result = TogezerApi.post("/api/brain/suggest", body)
    result.onSuccess { json ->
        suggestion.value = json.optJSONObject("suggestion") ?: json
    }
    loadingSuggestion.value = false
}
