/*
 * Removes a URL from the photoURLs array of an event document in Firestore and returns the write
 * Task without awaiting it.
 */
package fr.fendaro.togezer.features.photo

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class DeletePhotoUrlTask(
    private val db: FirebaseFirestore,
    private val eventId: String,
    private val url: String,
) {

    suspend operator fun invoke(): Task<Void> =
        db.collection("events")
            .document(eventId)
            .update("photoURLs", FieldValue.arrayRemove(url))
}
