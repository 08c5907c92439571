package fr.fendaro.togezer.features.splitstory

import android.content.Context
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Posts the typed text as a moment, then refreshes the list (and the story the server holds) only
 * if the server accepts it.
 */
internal suspend fun saveAndGenerate(
    context: Context,
    setUploading: (Boolean) -> Unit,
    eventId: String,
    captureText: () -> String,
    setShowTextCapture: (Boolean) -> Unit,
    setToast: (String) -> Unit,
    setMoments: (List<JSONObject>) -> Unit,
    authorCount: (Int) -> Unit,
    setStory: (JSONObject?) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    setUploading(true)
    val body = JSONObject().apply {
        put("eventId", eventId)
        put("type", "text")
        put("content", captureText())
        put("caption", "")
        // The 'Z' is a literal, so the formatter must be set to UTC; a local zone would print
        // local time with a UTC marker.
        put(
            "clientTimestamp",
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
        )
    }
    val result = TogezerApi.post("/api/story/moment", body)
    setUploading(false)
    if (result.isSuccess) {
        // The capture closes only on success, so a failed send keeps it open for a retry.
        setShowTextCapture(false)
        setToast("✅ Moment enregistré !")
        fetchAll(eventId, setMoments, authorCount, setStory, setLoading)
    } else setToast(context.getString(R.string.moment_non_enregistre))
}
