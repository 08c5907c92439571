@file:JvmName("VoiceNoteKt")

package fr.fendaro.togezer.features.voice

import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import kotlinx.coroutines.tasks.await
import java.io.File
import java.util.concurrent.CancellationException

suspend fun uploadVoiceNote(file: File, path: String): String? {
    return try {
        val storageRef: StorageReference = FirebaseStorage.getInstance()
            .reference.child("voiceNotes/$path/${file.name}")
        
        storageRef.putFile(Uri.fromFile(file)).await()
        // The URL is asked for only after the upload completes, because the stored object must
        // exist first.
        val downloadURL = storageRef.downloadUrl.await()
        Log.d("VoiceNote", "🟩 Uploaded: ${downloadURL.toString()}")
        downloadURL.toString()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("VoiceNote", "🟥 Upload error: ${e.message}")
        null
    }
}
