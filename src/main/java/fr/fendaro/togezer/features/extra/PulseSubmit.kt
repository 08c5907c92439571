/*
 * Publishes a photo pulse in this order: upload the image to Firebase Storage under the user's
 * folder, fetch its download URL, try for the last known device location, then write a new
 * Firestore document holding the caption, URL and coordinates. isSending turns true on entry;
 * success shows a toast and calls onDismiss, while any other exception shows an error toast and
 * clears isSending so the user can try again. Cancellation is rethrown at both catch levels so
 * coroutine cancellation still propagates.
 */
package fr.fendaro.togezer.features.extra

import android.net.Uri

import com.google.android.gms.location.LocationServices
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import kotlinx.coroutines.tasks.await

@Suppress("LongParameterList")
internal suspend fun submitPulse(
    context: android.content.Context,
    onDismiss: () -> Unit,
    isSending: androidx.compose.runtime.MutableState<Boolean>,
    photoUri: androidx.compose.runtime.MutableState<Uri?>,
    caption: androidx.compose.runtime.MutableState<String>,
) {
    isSending.value = true
    try {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val authorUID = user.uid
        val fileName = "${java.util.UUID.randomUUID()}.jpg"
        // A random file name keeps several uploads by the same user from replacing each other.
        val storageRef = FirebaseStorage.getInstance().reference.child("pulses/$authorUID/$fileName")
        // photoUri must be set; a null value throws here and ends in the error toast.
        storageRef.putFile(photoUri.value!!).await()
        // Requested only after the upload has finished, since the object has to exist before it
        // has a URL.
        val photoURL = storageRef.downloadUrl.await().toString()

        // Location is optional: any failure other than cancellation yields no coordinates
        val coords = try {
            val location =
                LocationServices
                    .getFusedLocationProviderClient(context)
                    .lastLocation
                    .await()
            // lastLocation can be null when no location is cached, and that is treated like a
            // failure.
            location
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        val authorName = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
        // With no location, latitude and longitude are stored as 0.0 and 0.0.
        val data =
            hashMapOf(
                "authorUID" to authorUID,
                "authorName" to authorName,
                "transcription" to caption.value,
                "photoURLString" to photoURL,
                "hashtags" to emptyList<String>(),
                "latitude" to (coords?.latitude ?: 0.0),
                "longitude" to (coords?.longitude ?: 0.0),
                "visibility" to "everyone",
                "status" to "sent",
                "likes" to emptyList<String>(),
                "comments" to emptyList<String>(),
                "createdAt" to Timestamp.now(),
            )
        FirebaseFirestore.getInstance()
            .collection("pulses")
            .document(java.util.UUID.randomUUID().toString())
            .set(data)
            .await()
        android.widget.Toast
            .makeText(context, "📸 Pulse Photo envoyé !", android.widget.Toast.LENGTH_SHORT)
            .show()
        // isSending is left true on success because the caller is dismissed.
        onDismiss()
    } catch (e: java.util.concurrent.CancellationException) {
        throw e
    } catch (e: Exception) {
        android.widget.Toast
            .makeText(context, "Erreur: ${e.message}", android.widget.Toast.LENGTH_SHORT)
            .show()
        isSending.value = false
    }
}
