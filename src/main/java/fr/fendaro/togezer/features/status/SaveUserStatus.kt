/*
 * Saves the chosen status and reports the outcome. It raises the saving flag, sends the emoji,
 * trimmed text and expiry to UserStatusService, then shows a short toast of the status and
 * dismisses on success, or a long failure toast otherwise.
 */
package fr.fendaro.togezer.features.status

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.R

private suspend fun saveUserStatus(
    context: Context,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    selectedEmoji: MutableState<String>,
    customText: MutableState<String>,
    selectedExpiry: MutableState<StatusExpiry>,
) {
    isSaving.value = true
    val ok = UserStatusService.setStatus(
        selectedEmoji.value,
        customText.value.trim(),
        selectedExpiry.value
    )
    // The flag is cleared before branching, so both a true and a false result reset it.
    isSaving.value = false

    if (ok) {
        Toast.makeText(
            context,
            "${selectedEmoji.value} ${customText.value}",
            Toast.LENGTH_SHORT
        ).show()
        onDismiss()
    } else {
        Toast.makeText(
            context,
            context.getString(R.string.statut_echec),
            Toast.LENGTH_LONG
        ).show()
    }
}
