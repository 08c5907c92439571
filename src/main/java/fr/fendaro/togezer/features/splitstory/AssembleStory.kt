/*
 * Asks the server to assemble the story for one event; on success it stores the returned "story"
 * object and opens the story view.
 */
package fr.fendaro.togezer.features.splitstory

import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

internal suspend fun generateStory(
    setAssembling: (Boolean) -> Unit,
    eventId: String,
    setStory: (JSONObject?) -> Unit,
    setShowStory: (Boolean) -> Unit,
) {
    setAssembling(true)
    val body = JSONObject().apply { put("eventId", eventId) }
    val result = TogezerApi.post("/api/story/assemble", body)
    if (result.isSuccess) {
        setStory(result.getOrThrow().optJSONObject("story"))
        setShowStory(true)
    }
    // Runs whether or not the request succeeded, so the busy flag clears after a rejection.
    setAssembling(false)
}
