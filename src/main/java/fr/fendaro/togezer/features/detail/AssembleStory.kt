/*
 * Posts the event id to the story-assembly endpoint and writes the reply's text, or an error word,
 * into the story state, with loading raised meanwhile.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun assembleStory(loading: MutableState<Boolean>, eventId: String, story: MutableState<String>) {
    loading.value = true
    val json = JSONObject()
    json.put("eventId", eventId)
    val result = TogezerApi.post("/api/story/assemble", json, true)
    if (result.isSuccess) {
        val payload = result.getOrThrow()
        // A successful payload without a story field still shows a default message.
        val text = payload.optString("story", "Récit assemblé !")
        story.value = text
    }
    if (result.isFailure) story.value = "Erreur"
    loading.value = false
}
