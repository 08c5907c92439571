/*
 * Suspends until Firestore returns every document in the cdcs collection whose authorUID equals
 * the given user id.
 */
package fr.fendaro.togezer.features.spots

import kotlinx.coroutines.tasks.await

internal suspend fun fetchCdcSnapshot(myUid: String): com.google.firebase.firestore.QuerySnapshot =
    com.google.firebase.firestore.FirebaseFirestore.getInstance()
        .collection("cdcs")
        .whereEqualTo("authorUID", myUid)
        .get()
        .await()
