/*
 * Asks the backend agent for plan proposals from the user's typed intent, always in French, and
 * stores them for the screen. Earlier proposals, the selection and the created flag are cleared
 * first, so a failed request leaves an empty list.
 */
package fr.fendaro.togezer.features.organizer

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun requestProposals(
  bandId: String?,
  loading: MutableState<Boolean>,
  proposals: MutableState<List<JSONObject>>,
  selected: MutableState<JSONObject?>,
  created: MutableState<Boolean>,
  input: MutableState<String>,
) {
  loading.value = true
  proposals.value = emptyList()
  selected.value = null
  created.value = false

  // With no signed-in user this resets loading and returns.
  val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
    loading.value = false
    return
  }
  val body = JSONObject()
    .put("intent", input.value)
    .put("bandId", bandId ?: "")
    .put("language", "fr")

  TogezerApi.post("/api/agent/plan-auto", body).onSuccess { res ->
    val arr = res.optJSONArray("proposals") ?: JSONArray()
    // Each array entry must be an object; a missing proposals array yields an empty list.
    proposals.value = (0 until arr.length()).map { arr.getJSONObject(it) }
  }
  loading.value = false
}
