/*
 * Uploads a photo to Firebase Storage under a random name in the event's folder, then registers
 * its download URL with the server as a photo moment stamped with the current UTC time. Acceptance
 * shows a toast and reloads moments and story through fetchAll; rejection shows the localized
 * error. Other exceptions are only printed, while cancellation is rethrown so the coroutine stops.
 */
package fr.fendaro.togezer.features.splitstory

import android.content.Context
import android.net.Uri
import com.google.firebase.storage.FirebaseStorage
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

internal suspend fun uploadPhoto(
    eventId: String,
    uri: Uri,
    context: Context,
    setUploading: (Boolean) -> Unit,
    setToast: (String) -> Unit,
    setMoments: (List<JSONObject>) -> Unit,
    authorCount: (Int) -> Unit,
    setStory: (JSONObject?) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    setUploading(true)
    try {
        // Upload the picture to Firebase Storage, then register its download URL as a moment
        val path = "moments/$eventId/${UUID.randomUUID()}.jpg"
        val ref = FirebaseStorage.getInstance().reference.child(path)
        // Awaits the upload first, because the download URL can only be fetched once the object
        // exists.
        ref.putFile(uri).await()
        val url = ref.downloadUrl.await().toString()
        val body = JSONObject().apply {
            put("eventId", eventId)
            put("type", "photo")
            put("content", url)
            put("caption", "")
            put(
                "clientTimestamp",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date())
            )
        }
        val result = TogezerApi.post("/api/story/moment", body)
        if (result.isSuccess) {
            setToast("✅ Photo capturée !")
            fetchAll(eventId, setMoments, authorCount, setStory, setLoading)
        } else setToast(context.getString(R.string.moment_non_enregistre))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { e.printStackTrace() }
    // Reached after success, rejection or a caught exception, but skipped when cancellation is
    // rethrown.
    setUploading(false)
}
