package fr.fendaro.togezer.features.social

import android.util.Log
import androidx.compose.runtime.MutableState

/**
 * Sauvegarde la bande puis, seulement si la sauvegarde a réussi, ouvre l'invitation
 * avec l'id et le nom de la bande.
 */
internal suspend fun saveThenInvite(
    isEditing: Boolean,
    data: MutableState<BandFormData>,
    isSaving: MutableState<Boolean>,
    onSaved: () -> Unit,
    onInviter: (String, String) -> Unit
) {
    // Any Throwable from saveBand is logged and turns into false, so the invitation never opens
    // for an unsaved band.
    val saved = try {
        saveBand(data.value, isEditing)
        true
    } catch (e: Throwable) {
        Log.e("BandsCRUD", "🟥 saveBand avant invitation : ${e.message}")
        false
    }
    // Reset before the callbacks so the saving state clears whether or not the save succeeded.
    isSaving.value = false
    if (saved) {
        onSaved()
        onInviter(data.value.id, data.value.name)
    }
}
