/*
 * Deletes a CDC on the IO dispatcher, then calls the dismiss callback.
 */
package fr.fendaro.togezer.features.cdc

import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteCdcAndDismiss(
    onDismiss: () -> Unit,
    db: FirebaseFirestore,
    cdc: CoupDeCoeur
) {
    try {
        withContext(Dispatchers.IO) { deleteCdc(db, cdc) }
        // Dismissal runs only after a successful delete; any error other than cancellation is
        // swallowed, and onDismiss is then skipped.
        try {
            onDismiss()
        } catch (ae: Exception) {
            if (ae is CancellationException) throw ae
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
    }
}
