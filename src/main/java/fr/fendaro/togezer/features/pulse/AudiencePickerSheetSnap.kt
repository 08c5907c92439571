package fr.fendaro.togezer.features.pulse

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

// Groupes dont l'utilisateur est membre.
internal suspend fun audiencePickerSnapshot(
    db: FirebaseFirestore,
    uid: String
): QuerySnapshot = db.collection("groups")
    .whereArrayContains("memberUIDs", uid)
    .get()
    .await()
