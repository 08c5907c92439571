/*
 * Turns the chosen proposal into a plan for the chosen band through the backend agent, then
 * reports the result through Compose state. The creating flag is raised at the start and lowered
 * on every return path, so callers can show progress while the request runs. On success the invite
 * count and the created flag are set; on failure only a long toast is shown.
 */
package fr.fendaro.togezer.features.organizer

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.social.BandeChoisie
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun createPlan(
  creating: MutableState<Boolean>,
  selected: MutableState<JSONObject?>,
  bande: MutableState<BandeChoisie?>,
  invitesSent: MutableIntState,
  created: MutableState<Boolean>,
  context: Context) {
  creating.value = true

  val uid = FirebaseAuth.getInstance().currentUser?.uid
  if (uid == null) {
    creating.value = false
    return
  }

  // A proposal must be selected, because the non-null assertion throws otherwise; missing text
  // fields become empty strings.
  val picked = selected.value!!
  val proposal =
    JSONObject()
      .put("title", picked.optString("title"))
      .put("emoji", picked.optString("emoji"))
      .put("type", picked.optString("type"))
      .put("date", picked.optString("date"))
      .put("location", picked.optString("location"))
      .put("activity", picked.optString("activity"))
      .put("restaurant", picked.optString("restaurant"))
      .put("reasoning", picked.optString("reasoning"))
      .put("budget", picked.optJSONObject("budget") ?: JSONObject())
      .put("suggestedBlocks", picked.optJSONArray("suggestedBlocks") ?: JSONArray())

  val cible = bande.value
  if (cible == null) {
    creating.value = false
    return
  }
  val body =
    JSONObject()
      .put("proposal", proposal)
      .put("bandId", cible.id)
      .put("memberUIDs", JSONArray(cible.membres))
      .put("sendInvites", true)

  TogezerApi.post("/api/agent/create", body)
    .onSuccess { res ->
      invitesSent.intValue = res.optInt("invitesSent")
      created.value = true
    }
    .onFailure {
      Toast.makeText(
          context,
          context.getString(R.string.creation_echouee_reessaie),
          Toast.LENGTH_LONG)
        .show()
    }

  creating.value = false
}
