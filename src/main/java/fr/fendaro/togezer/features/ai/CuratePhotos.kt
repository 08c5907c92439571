/*
 * Asks the server to curate an event's photos, stores the whole JSON reply in result, and awards
 * fifteen points under a localized label; curating is set before the request.
 */
package fr.fendaro.togezer.features.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun curatePhotos(eventId: String, ctx: Context, curating: MutableState<Boolean>, result: MutableState<JSONObject?>) {
    curating.value = true
    val user = FirebaseAuth.getInstance().currentUser ?: return
    val uid = user.uid ?: return

    val body = JSONObject().put("eventId", eventId)
    val r = TogezerApi.post("/api/ai/curate-photos", body)
    // Points are awarded only when the request succeeded.
    r.onSuccess {
        result.value = it
        awardPoints(15, ctx.getString(R.string.parity_screens_photographe_ia))
    }
    // Runs after a failed request too, so the flag is cleared while result keeps its previous
    // value.
    curating.value = false
}
