/*
 * Appends one accommodation entry, built from the form's current text states, to the
 * accommodations array of a trip document in Firestore, and reports the result with a toast. The
 * saving flag is raised before the awaited write. Success dismisses the form, while failure lowers
 * the flag again so the user can retry.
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

internal suspend fun saveTripAccommodation(
    tripId: String,
    context: Context,
    onDismiss: () -> Unit,
    isSavingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    ownershipTypeState: MutableState<String>,
    checkInState: MutableState<String>,
    checkOutState: MutableState<String>,
    pricePerNightState: MutableState<String>,
    notesState: MutableState<String>,
) {
    isSavingState.value = true
    try {
        // The random id keeps each map distinct, so arrayUnion does not merge it with an identical
        // entry. The price accepts a decimal comma, so "45,50" is stored as 45.5, and blank or
        // unparsable text is stored as 0.0.
        FirebaseFirestore.getInstance().collection("trips").document(tripId)
            .update("accommodations", FieldValue.arrayUnion(mapOf(
                "id" to UUID.randomUUID().toString(),
                "name" to nameState.value,
                "address" to addressState.value,
                "type" to ownershipTypeState.value,
                "checkIn" to checkInState.value,
                "checkOut" to checkOutState.value,
                "pricePerNight" to (pricePerNightState.value.replace(',', '.').toDoubleOrNull() ?: 0.0),
                "notes" to notesState.value
            ))).await()
        Toast.makeText(context, "Hébergement ajouté", Toast.LENGTH_SHORT).show()
        onDismiss()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not reported as a save error.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        isSavingState.value = false
    }
}
