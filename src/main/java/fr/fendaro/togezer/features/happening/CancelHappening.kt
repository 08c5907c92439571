/*
 * Marks the happening cancelled in Firestore, stamping updatedAt with server time, and closes the
 * detail view only after the write completes.
 */
package fr.fendaro.togezer.features.happening

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Passe le happening au statut "cancelled" puis ferme le détail.
 */
internal suspend fun cancelHappening(
    happening: Happening,
    onDismiss: () -> Unit,
) {
    FirebaseFirestore.getInstance()
        .collection("happenings").document(happening.id)
        .update("status", "cancelled", "updatedAt", FieldValue.serverTimestamp())
        .await()
    // Not reached when the update fails, because the awaited task then throws.
    onDismiss()
}
