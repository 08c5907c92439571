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
        // Only author and value are stored, so two identical ratings from one user collapse into
        // one array element.
        val newRating = mapOf("authorID" to myUid, "value" to selected.value)
        withContext(Dispatchers.IO) { updateCdcRatings(db, cdcId, newRating) }
        try {
            // A failure in the callback is swallowed so the saved rating still clears the saving
            // flag below.
            onRatingChanged(selected.value)
        } catch (ae: Exception) {
            if (ae is CancellationException) throw ae
        }
        saving.value = false
    } catch (e: Exception) {
        // Cancellation is rethrown to keep structured concurrency. Any other failure just clears
        // the flag, and the caller is not told.
        if (e is CancellationException) throw e
        saving.value = false
    }
