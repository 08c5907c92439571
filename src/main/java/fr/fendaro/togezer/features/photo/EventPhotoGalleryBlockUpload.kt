package fr.fendaro.togezer.features.photo

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Replaces one photo with an edited bitmap: the new one is uploaded and added, then the old entry
 * is deleted. If the upload yields null, the old photo stays and the callback is not called.
 */
internal suspend fun uploadEditedPhoto(
    storage: FirebaseStorage,
    eventId: String,
    editedBitmap: Bitmap,
    photoURLs: List<String>,
    onPhotoAdded: (List<String>) -> Unit,
    isUploading: MutableState<Boolean>,
    db: FirebaseFirestore,
    url: String,
) {
    isUploading.value = true
    var addedUrl: String? = null
    try {
        val newUrl = uploadBitmap(storage, eventId, editedBitmap)
        if (newUrl != null) {
            withContext(Dispatchers.IO) { addPhotoUrl(db, eventId, newUrl) }
            addedUrl = newUrl
            withContext(Dispatchers.IO) { deleteOldPhoto(db, eventId, url) }
            onPhotoAdded(photoURLs.filter { it != url } + newUrl)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the caller and is not swallowed by the generic catch
        // below.
        throw e
    } catch (e: Exception) {
        // Logged; if the new URL was already added, the list is updated to match the event.
        Log.w("uploadEditedPhoto", "Photo replacement failed", e)
        addedUrl?.let { onPhotoAdded(photoURLs + it) }
    } finally {
        // Runs on every path, so the flag never stays set after a failure or cancellation.
        isUploading.value = false
    }
}
