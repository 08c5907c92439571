/*
 * Queries the groups collection for documents whose memberUIDs array holds uid, suspending until
 * Firestore returns them.
 */
package fr.fendaro.togezer.features.social

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

suspend fun fetchGroups(db: FirebaseFirestore, uid: String): QuerySnapshot = db.collection("groups")
    .whereArrayContains("memberUIDs", uid)
    .get()
    .await()
