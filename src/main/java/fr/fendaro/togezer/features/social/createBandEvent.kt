/*
 * Posts a band event built from the form state, then clears the title, sets showCreate to false
 * and passes the events state to loadBandEvents.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun createBandEvent(
    bandId: String,
    title: MutableState<String>,
    desc: MutableState<String>,
    showCreate: MutableState<Boolean>,
    scope: CoroutineScope,
    events: MutableState<List<JSONObject>>,
) {
    postJson("/api/bands/$bandId/events", JSONObject().put("title", title.value).put("description", desc.value).put("emoji", "📅"))
    // Only title is reset here; desc keeps its text.
    title.value = ""
    showCreate.value = false
    loadBandEvents(scope, bandId, events)
}
