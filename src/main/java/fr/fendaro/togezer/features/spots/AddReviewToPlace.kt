/*
 * Appends one review map to the "reviews" array of a place document and suspends until Firestore
 * finishes; arrayUnion skips an element equal to one already present.
 */
package fr.fendaro.togezer.features.spots

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun addReviewToPlace(
    db: FirebaseFirestore,
    placeId: String,
    map: Map<String, Comparable<*>>,
): Void? =
    db.collection("places")
        .document(placeId)
        .update("reviews", FieldValue.arrayUnion(map))
        .await()
