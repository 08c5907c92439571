/*
 * Runs three cdcs queries one after another (visibility everyone, uid in audienceUIDs, authorUID
 * equal to uid), each sorted newest first and capped at 50. It then merges the results, keeps one
 * document per id, re-sorts them by createdAt descending and keeps the first 50.
 */
package fr.fendaro.togezer.features.social

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

internal suspend fun cdcListDocs(db: FirebaseFirestore, uid: String): List<DocumentSnapshot> {
    val coll = db.collection("cdcs")
    val queries = listOf(
        coll.whereEqualTo("visibility", "everyone"),
        coll.whereArrayContains("audienceUIDs", uid),
        coll.whereEqualTo("authorUID", uid),
    )
    return queries
        .map { q -> q.orderBy("createdAt", Query.Direction.DESCENDING).limit(50).get().await().documents }
        .flatten()
        .associateBy { it.id }
        .values
        .sortedWith(CDCDateComparator())
        .take(50)
}
