/*
 * Writes one bill split to the Firestore "splits" collection under a fresh random UUID, storing
 * each included member's share, then shows a toast, clears the saving flag and calls onDismiss
 * once the write completes.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

internal suspend fun CoroutineScope.saveSplit(
    db: FirebaseFirestore,
    eventTitle: String,
    perPerson: Double,
    totalCents: Int,
    included: List<SplitMember>,
    myUid: String,
    ctx: android.content.Context,
    onDismiss: () -> Unit,
    savingState: MutableState<Boolean>,
    amountState: MutableState<String>,
    base: Int,
    reste: Int
) {
    savingState.value = true
    val splitId = java.util.UUID.randomUUID().toString()
    db.collection("splits").document(splitId).set(hashMapOf(
        "eventTitle" to eventTitle,
        "totalAmount" to (amountState.value.replace(',', '.').toDoubleOrNull() ?: 0.0),
        "perPerson" to perPerson,
        "totalAmountCents" to totalCents,
        "participants" to included.mapIndexed { i, m ->
            mapOf("uid" to m.uid, "name" to m.name,
                "amountCents" to partCents(base, reste, i),
                "amount" to partCents(base, reste, i) / 100.0, "paid" to false)
        },
        "participantUIDs" to included.map { it.uid }.filter { it.isNotBlank() },
        "payerUID" to myUid,
        "payerName" to (FirebaseAuth.getInstance().currentUser?.displayName ?: ""),
        "createdBy" to myUid, "createdAt" to com.google.firebase.Timestamp.now()
    )).await()
    android.widget.Toast.makeText(ctx, "💸 Split enregistré !", android.widget.Toast.LENGTH_SHORT).show()
    savingState.value = false; onDismiss()
}
