/*
 * Uploads chat attachments to Firebase Storage and returns their download URLs. Each file gets a
 * random UUID name so that two uploads do not share a path. Cancellation is rethrown, while any
 * other error is logged and becomes null.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Envoie la photo en JPEG sous `tchatgz/photos/` ; son URL de téléchargement, ou null si l'envoi échoue.
 */
suspend fun uploadPhotoAttachment(bitmap: Bitmap): String? = try {
    // The whole JPEG, at quality 85, is built in memory before the upload.
    val out = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    val ref = FirebaseStorage.getInstance().reference.child("tchatgz/photos/photo_${UUID.randomUUID()}.jpg")
    ref.putBytes(out.toByteArray()).await()
    ref.downloadUrl.await().toString()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Log.e("uploadPhotoAttachment", "🟥 Photo upload failed", e)
    null
}

/**
 * Envoie la vidéo choisie sous `tchatgz/videos/` ; son URL et sa durée en secondes, ou null si
 * l'envoi échoue.
 */
suspend fun uploadVideoAttachment(ctx: Context, uri: Uri): Pair<String, Long>? = try {
    // The duration is read in milliseconds from the file's metadata, and a missing or unreadable
    // value gives 0, so this step never fails the upload. Integer division turns it into seconds,
    // for example 61500 ms becomes 61 s.
    val duree = runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(ctx, uri)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally { release() }
        }
    }.getOrDefault(0L) / 1000L
    val ref = FirebaseStorage.getInstance().reference.child("tchatgz/videos/video_${UUID.randomUUID()}.mp4")
    // The download URL is requested only after the upload has completed.
    ref.putFile(uri).await()
    ref.downloadUrl.await().toString() to duree
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Log.e("uploadVideoAttachment", "🟥 Video upload failed", e)
    null
}
