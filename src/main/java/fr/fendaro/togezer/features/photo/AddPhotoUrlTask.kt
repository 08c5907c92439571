/*
 * Adds one URL to the photoURLs array of an event document in Firestore and returns the write Task
 * without awaiting it.
 */
package fr.fendaro.togezer.features.photo

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class AddPhotoUrlTask(
    private val db: FirebaseFirestore,
    private val eventId: String,
    private val newURL: String,
) {

    suspend operator fun invoke(): Task<Void> =
        db.collection("events")
            .document(eventId)
            .update("photoURLs", FieldValue.arrayUnion(newURL))
}
