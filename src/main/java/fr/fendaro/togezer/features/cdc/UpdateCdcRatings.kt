/*
 * Adds one rating map to a cdcs document's ratings array; arrayUnion skips it only when an
 * identical map already exists.
 */
package fr.fendaro.togezer.features.cdc

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun updateCdcRatings(db: FirebaseFirestore, cdcId: String, newRating: Map<String, Any>) =
    db.collection("cdcs").document(cdcId).update("ratings", FieldValue.arrayUnion(newRating)).await()
