/*
 * Deactivates the band held in the form state, then closes.
 */
package fr.fendaro.togezer.features.social

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun deactivateBand(
    data: MutableState<BandFormData>,
    context: Context,
    echec: String,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    val ok = desactiverBande(data.value.id)
    // On a true result onSaved runs; otherwise the echec message is shown as a long toast.
    if (ok) onSaved() else Toast.makeText(context, echec, Toast.LENGTH_LONG).show()
    // Runs whatever the outcome, after success or failure has been handled.
    onDismiss()
}
