/*
 * Uploads the picked image to Storage, then records its download URL on the happening document,
 * then appends it to the gallery state; each step awaits the previous one, so the gallery changes
 * only when all three succeed.
 */
package fr.fendaro.togezer.features.happening

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Envoie la photo choisie sous happenings/{id}/photos/, l'ajoute à photoURLs et à la galerie
 * affichée. Les erreurs sont ignorées, comme pour le retrait.
 */
internal suspend fun addHappeningPhoto(happening: Happening, uri: Uri, photoUrls: MutableState<List<String>>) {
    try {
        // A random UUID file name keeps uploads from overwriting each other.
        val ref = FirebaseStorage.getInstance().reference.child("happenings/${happening.id}/photos/${UUID.randomUUID()}.jpg")
        ref.putFile(uri).await()
        val url = ref.downloadUrl.await().toString()
        FirebaseFirestore.getInstance().collection("happenings").document(happening.id)
            .update("photoURLs", FieldValue.arrayUnion(url)).await()
        photoUrls.value = photoUrls.value + url
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { }
}
