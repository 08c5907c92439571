package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fendaro.togezer.data.plans.loadPlanDraftFromFirestore
import fr.fendaro.togezer.features.detail.VoiceEventIntent
import fr.fendaro.togezer.model.PlanDraft
import kotlinx.coroutines.launch

/**
 * Le composeur d'un plan existant (events/[eventId]), ouvert par son organisateur depuis le détail :
 * enregistrer, lancer, suspendre ou supprimer comme depuis « à finaliser ». [onClose] une fois fermé.
 */
@Composable
fun ComposeurEvenement(eventId: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ouvert = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf<PlanDraft?>(null) }
    LaunchedEffect(eventId) {
        draft.value = loadPlanDraftFromFirestore(eventId)
        if (draft.value == null) onClose() else ouvert.value = true
    }
    if (!ouvert.value) return
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        PlanComposerScreen(
            draft.value, onCancel = onClose,
            onSave = { scope.launch { saveDraft(it, ctx, ouvert, draft); if (!ouvert.value) onClose() } },
            onLaunch = { scope.launch { launchDraft(it, ctx, ouvert, draft); if (!ouvert.value) onClose() } },
        )
    }
}

/** Un plan neuf prérempli par l'événement décrit à voix haute (titre, lieu, description) ; la date reste à choisir. */
internal fun planDecrit(vi: VoiceEventIntent): PlanDraft = nouveauPlan().let { d ->
    d.copy(title = vi.title, placeName = vi.place, note = vi.description,
        blocs = d.blocs.map { if (it.id == "location" && vi.place.isNotBlank()) it.copy(values = it.values + ("name" to vi.place)) else it })
}
