package fr.fendaro.togezer.features.messaging

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

// Posts the typed text into the band's conversation, then reports the outcome and closes on success
internal suspend fun sendDirectMessage(
    recipient: MessageRecipient,
    ctx: Context,
    faitConversation: String,
    echecConversation: String,
    onDismiss: () -> Unit,
    messageText: MutableState<String>,
    envoiEnCours: MutableState<Boolean>,
) {
    // The cast throws ClassCastException for any non-band recipient, so callers must only pass a
    // Band here.
    val band = recipient as MessageRecipient.Band
    val ok = envoyerDansLaConversation(band.summary.id, messageText.value)
    // Cleared before the toast so the sending state resets on both success and failure.
    envoiEnCours.value = false
    Toast.makeText(
        ctx,
        if (ok) faitConversation else echecConversation,
        Toast.LENGTH_LONG
    ).show()
    // On failure the dialog stays open and the typed text is kept for a retry.
    if (ok) onDismiss()
}
