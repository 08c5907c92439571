/*
 * Saves the selected rating through CDCService on the IO dispatcher and passes the same value to
 * the caller's callback. The saving flag is cleared whether or not the save succeeds.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitCdcRating(
    myUid: String,
    onRatingChanged: (Int) -> Unit,
    selected: MutableState<Int>,
    db: FirebaseFirestore,
    cdcId: String,
    saving: MutableState<Boolean>
) =
    try {
        // addRating replaces this user's earlier rating, so each user counts once in the average.
        withContext(Dispatchers.IO) { CDCService.addRating(cdcId, selected.value) }
        // The callback runs only after the save returns; any non-cancellation error it throws is
        // swallowed, so saving still becomes false.
        try {
            onRatingChanged(selected.value)
        } catch (ae: Exception) {
            if (ae is CancellationException) throw ae
        }
        saving.value = false
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        saving.value = false
    }
