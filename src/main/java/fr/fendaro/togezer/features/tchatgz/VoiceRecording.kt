/*
 * Uploads a recorded voice memo file to Firebase Storage under a random name and returns its
 * download URL, or null if the upload fails.
 */
package fr.fendaro.togezer.features.tchatgz

import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

suspend fun uploadVoiceMemo(session: VoiceSession): String? {
    val TAG = "uploadVoiceMemo"
    val storage = FirebaseStorage.getInstance()
    val filename = "voice_${UUID.randomUUID()}.m4a"
    val ref = storage.reference.child("tchatgz/voiceMemos/$filename")
    return try {
        val uploadTask = ref.putFile(Uri.fromFile(session.file)).await()
        val uri = ref.downloadUrl.await()
        val url = uri.toString()
        Log.d(TAG, "🟩 Voice memo uploaded : $url (${session.duration}s)")
        // The local file is deleted only after the upload and the URL lookup both succeed; on
        // failure it is kept.
        session.file.delete()
        url
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 Voice memo upload failed", e)
        null
    }
}
