package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState

/**
 * Submit the budget and update the sheet state.
 */
internal suspend fun submitBudgetFromSheet(
    eventId: String,
    amount: Int,
    comment: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
) {
    // Convert euros to cents
    submitBudget(eventId, amount * 100, comment.value)
    // Reached only after submitBudget returns; a thrown exception leaves isSubmitting true and
    // submitted false.
    isSubmitting.value = false
    submitted.value = true
}
