/*
 * Suspends until Firestore returns the 20 newest directMessages addressed to uid, newest first by
 * createdAt; Firestore may require a composite index.
 */
package fr.fendaro.togezer.features.social

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

suspend fun fetchMessages(db: FirebaseFirestore, uid: String): QuerySnapshot = db.collection("directMessages")
    .whereEqualTo("recipientUID", uid)
    .orderBy("createdAt", Query.Direction.DESCENDING)
    .limit(20)
    .get()
    .await()
