/*
 * Appends one comment map to the comments array of a cdcs document and suspends until Firestore
 * completes the write.
 */
package fr.fendaro.togezer.features.cdc

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun addCdcComment(
    db: FirebaseFirestore,
    cdc: CoupDeCoeur,
    newComment: Map<String, Comparable<*>>
) =
    db.collection("cdcs").document(cdc.id).update("comments", FieldValue.arrayUnion(newComment)).await()
