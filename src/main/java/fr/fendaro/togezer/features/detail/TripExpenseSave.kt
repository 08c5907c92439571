/*
 * Adds one expense, stamped with the current time, to the expenses array of a trip in Firestore.
 * It uses the same saving flag, toast and dismiss flow as the accommodation save.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun saveTripExpense(
    tripId: String,
    context: Context,
    onDismiss: () -> Unit,
    isSavingState: MutableState<Boolean>,
    labelState: MutableState<String>,
    amountState: MutableState<String>,
    categoryState: MutableState<String>,
    paidByNameState: MutableState<String>,
) {
    isSavingState.value = true
    try {
        // The amount has its comma swapped for a dot before parsing, so "12,3" gives 12.3 and
        // unparsable text gives 0.0. The random id stops arrayUnion from collapsing otherwise
        // identical expenses.
        FirebaseFirestore.getInstance().collection("trips").document(tripId)
            .update("expenses", FieldValue.arrayUnion(mapOf(
                "id" to UUID.randomUUID().toString(),
                "label" to labelState.value, "amount" to (amountState.value.replace(',', '.').toDoubleOrNull() ?: 0.0),
                "category" to categoryState.value, "paidByName" to paidByNameState.value,
                "date" to Timestamp.now()
            ))).await()
        Toast.makeText(context, "Dépense ajoutée", Toast.LENGTH_SHORT).show()
        onDismiss()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing an error toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        isSavingState.value = false
    }
}
