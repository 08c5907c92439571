/*
 * Adds a one-off expense to a colocation document in Firestore as a pending transaction with a
 * 72-hour veto window. The isSaving flag is raised first and is lowered only when the save stops
 * early or fails. On success the caller's onDismiss runs instead.
 */
package fr.fendaro.togezer.features.extra

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

suspend fun saveColocExpense(context: Context, colocId: String, onDismiss: () -> Unit, isSaving: MutableState<Boolean>, amount: MutableState<String>, label: MutableState<String>, category: MutableState<String>) { isSaving.value = true
    try {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        // Without an account id nothing is written: the user gets a retry toast and the flag is
        // reset before returning.
        val accountId = uid.accountUUID() ?: run {
            Toast.makeText(context, "Compte non synchronisé — réessaie", Toast.LENGTH_LONG).show()
            isSaving.value = false
            return
        }
        // Expenses are stored as negative amounts: "12.5" or "12,5" becomes -12.5, and text that
        // does not parse becomes -0.0.
        val amt = -(amount.value.replace(',', '.').toDoubleOrNull() ?: 0.0)
        val now = Timestamp.now()
        val db  = FirebaseFirestore.getInstance()
        // The veto deadline is now plus 259200 seconds with nanoseconds dropped, so 1000000
        // seconds becomes 1259200. The random id makes each map distinct, so arrayUnion appends it
        // rather than treating it as an existing entry.
        val tx = mapOf(
            "id"           to UUID.randomUUID().toString(),
            "label"        to label.value,
            "amount"       to amt,
            "type"         to "oneShot",
            "category"     to category.value.iosCategory(),
            "initiatedBy"  to accountId,
            "paidBy"       to accountId,
            "status"       to "pending",
            "date"         to now,
            "createdAt"    to now,
            "vetoDeadline" to Timestamp(now.seconds + 72 * 3600, 0),
            "vetoVotes"    to emptyList<String>()
        )
        db.collection("colocations").document(colocId)
            .update("transactions", FieldValue.arrayUnion(tx))
            .await()
        Toast.makeText(context, "Dépense ajoutée (veto 72h)", Toast.LENGTH_SHORT).show()
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        isSaving.value = false
    }
    ; }
