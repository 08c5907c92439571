/*
 * Saves the band form, then clears the saving flag and closes.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState

internal suspend fun saveAndDismiss(
    isEditing: Boolean,
    data: MutableState<BandFormData>,
    isSaving: MutableState<Boolean>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    saveBand(data.value, isEditing)
    // Reset only once saveBand returns, so the flag stays set for the whole save.
    isSaving.value = false
    // onSaved runs before onDismiss.
    onSaved()
    onDismiss()
}
