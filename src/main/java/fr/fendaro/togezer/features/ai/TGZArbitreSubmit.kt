/*
 * Sends an event's chosen options and comment, then updates the sheet's flags.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState

/**
 * Submit the arbitre request and update the sheet state.
 */
internal suspend fun submitArbitreFromSheet(
    eventId: String,
    selected: MutableState<Set<String>>,
    comment: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
) {
    submitArbitre(eventId, selected.value.toList(), comment.value)
    // Runs only after submitArbitre returns, so a throw leaves both flags unchanged.
    isSubmitting.value = false
    submitted.value = true
}
