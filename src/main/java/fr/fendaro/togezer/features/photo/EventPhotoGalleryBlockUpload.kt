package fr.fendaro.togezer.features.photo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Replaces one photo with an edited bitmap: the old entry is deleted first, then the new one is
 * uploaded and added. If the upload yields null, the old photo stays deleted and the callback is
 * not called.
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
    try {
        withContext(Dispatchers.IO) { deleteOldPhoto(db, eventId, url) }
        val newUrl = uploadBitmap(storage, eventId, editedBitmap)
        if (newUrl != null) {
            withContext(Dispatchers.IO) { addPhotoUrl(db, eventId, newUrl) }
            onPhotoAdded(photoURLs.filter { it != url } + newUrl)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the caller and is not swallowed by the generic catch
        // below.
        throw e
    } catch (_: Exception) {
        // Silent no-op on failure
    } finally {
        // Runs on every path, so the flag never stays set after a failure or cancellation.
        isUploading.value = false
    }
}
