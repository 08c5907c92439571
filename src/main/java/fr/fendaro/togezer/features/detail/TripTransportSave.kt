/*
 * Appends one transport entry to the transports array of a trip in Firestore, converting the price
 * and seat texts to numbers first. The saving flag rises before the awaited write. Success shows a
 * toast and dismisses the form, while failure shows the error message and lowers the flag.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun saveTripTransport(
    tripId: String,
    context: Context,
    onDismiss: () -> Unit,
    isSavingState: MutableState<Boolean>,
    transportTypeState: MutableState<String>,
    departureState: MutableState<String>,
    arrivalState: MutableState<String>,
    priceState: MutableState<String>,
    seatsState: MutableState<String>,
    notesState: MutableState<String>,
) {
    isSavingState.value = true
    try {
        // The price may use a decimal comma, so "8,5" is stored as 8.5. Seats must parse as a
        // whole number, so "2.5" or blank text stores 0. The UUID keeps each entry unique for
        // arrayUnion.
        FirebaseFirestore.getInstance().collection("trips").document(tripId)
            .update("transports", FieldValue.arrayUnion(mapOf(
                "id" to UUID.randomUUID().toString(),
                "type" to transportTypeState.value,
                "departure" to departureState.value,
                "arrival" to arrivalState.value,
                "price" to (priceState.value.replace(',', '.').toDoubleOrNull() ?: 0.0),
                "seats" to (seatsState.value.toIntOrNull() ?: 0),
                "notes" to notesState.value
            ))).await()
        Toast.makeText(context, "Transport ajouté", Toast.LENGTH_SHORT).show()
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        // Only the failure path clears the flag. After a successful save it stays true while
        // onDismiss runs.
        isSavingState.value = false
    }
}
