/*
 * Checks the draft's blocking fields, and makes sure an event id exists by saving in the
 * background when needed. It then opens the guest selector for that event and marks the plan's
 * band to be invited. Progress and failure are reported only through the MutableStates passed in.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.events.ChampCreation
import fr.fendaro.togezer.data.events.CreationEvenement
import fr.fendaro.togezer.model.PlanDraft
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Inviter depuis le composeur : les invités ont besoin d'un événement, donc un plan encore jamais
 * enregistré l'est d'abord en arrière-plan. Les champs bloquants (titre, lieu, date passée) sont
 * signalés et rien ne part ; sans utilisateur connecté, l'invitation échoue. Une fois l'événement
 * connu, le sélecteur s'ouvre pour lui ([selecteurCreationState]) et la bande du plan est conviée.
 */
internal fun inviterAvantEnregistrement(
    draftState: MutableState<PlanDraft>,
    creation: Boolean,
    dateInitiale: Date?,
    champsSignalesState: MutableState<Set<ChampCreation>>,
    composerScope: CoroutineScope,
    preparationInvitesState: MutableState<Boolean>,
    enregistrerEnArrierePlan: suspend (PlanDraft) -> String?,
    echecInvitesState: MutableState<Boolean>,
    bandeAConvierState: MutableState<String?>,
    moi: String?,
    selecteurCreationState: MutableState<SelecteurCreation?>,
) {
    // A second tap while the background save runs does nothing.
    if (preparationInvitesState.value) return
    val draft = draftState.value
    // Without an initial date, the date is always checked; otherwise
    // CreationEvenement.dateAControler decides.
    val aControler = dateInitiale == null || CreationEvenement.dateAControler(creation, dateInitiale, draft.date)
    val verdict = CreationEvenement.verdictDate(draft.date, draft.dateIsTBD, aControler)
    val bloquants = CreationEvenement.champsBloquants(draft.title, draft.placeName, draft.destination, verdict).toSet()
    // Written even when empty, which clears marks left by an earlier attempt.
    champsSignalesState.value = bloquants
    if (bloquants.isNotEmpty()) return
    echecInvitesState.value = false
    if (moi.isNullOrBlank()) {
        echecInvitesState.value = true
        return
    }
    // Set before launching so a repeated tap returns at the top. It is cleared before the id
    // check, so a failed save can be retried.
    preparationInvitesState.value = true
    composerScope.launch {
        // An existing editingEventID skips the background save.
        val id = draft.editingEventID ?: enregistrerEnArrierePlan(draft)
        preparationInvitesState.value = false
        if (id == null) {
            echecInvitesState.value = true
            return@launch
        }
        // Later saves update this event instead of creating a second one.
        if (draftState.value.editingEventID == null) draftState.value = draftState.value.copy(editingEventID = id)
        bandeAConvierState.value = draft.bandeID
        selecteurCreationState.value = SelecteurCreation(id, emptyList(), puisEnregistrer = creation)
    }
}
