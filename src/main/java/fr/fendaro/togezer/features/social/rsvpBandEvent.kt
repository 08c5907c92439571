/*
 * Posts an RSVP with the fixed status "going" for event ev, then passes the events state to
 * loadBandEvents.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun rsvpBandEvent(bandId: String, ev: JSONObject, scope: CoroutineScope, events: MutableState<List<JSONObject>>) {
    postJson("/api/bands/$bandId/events/${ev.optString("id")}/rsvp", JSONObject().put("status", "going"))
    loadBandEvents(scope, bandId, events)
}
