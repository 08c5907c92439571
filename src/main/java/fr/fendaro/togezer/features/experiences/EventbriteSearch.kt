/*
 * Builds the backend's Eventbrite search URL from the current query and city values, sends it with
 * the backend headers, and returns the response body parsed as a JSONObject.
 */
package fr.fendaro.togezer.features.experiences

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.BackendHeaders
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

suspend fun searchEventbrite(
    query: MutableState<String>,
    city: MutableState<String>
): JSONObject {
    // A blank query falls back to "events"; encoding turns "jazz club" into "jazz+club".
    val q = URLEncoder.encode(query.value.ifBlank { "events" }, "UTF-8")
    val c = URLEncoder.encode(city.value.ifBlank { "lyon" }, "UTF-8")

    val url = URL("$BACKEND/api/eventbrite/search?q=$q&city=$c")

    val conn = (url.openConnection() as HttpURLConnection).apply {
        // Headers must be set here, before the read below opens the connection.
        BackendHeaders.poserCleEtAuthorization(this)
    }

    val text = conn.inputStream.bufferedReader().readText()

    // Throws JSONException if the body is not a JSON object.
    return JSONObject(text)
}
