/*
 * Deletes the cdcs document whose id matches the given CDC, suspending until Firestore finishes.
 */
package fr.fendaro.togezer.features.cdc

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun deleteCdc(db: FirebaseFirestore, cdc: CoupDeCoeur) =
    db.collection("cdcs").document(cdc.id).delete().await()
