/*
 * Renders the top-bar orchestrator button and the two dialogs it can open. Three pieces of state
 * drive it: the events stream from EventsViewModel, the ouvert flag for the full-screen
 * orchestrator, and the aLancer pair of id and title waiting for confirmation. A tap with nothing
 * to start asks Firestore for a startable event. A result fills aLancer, which shows the
 * confirmation dialog; no result sets ouvert instead. Confirming clears aLancer, sets the mode,
 * starts the orchestration and sets ouvert, so from that path the two dialogs never show at once.
 */
package fr.fendaro.togezer.features.orchestrator

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.events.EventsViewModel
import fr.fendaro.togezer.data.plans.firstStartableEvent
import fr.fendaro.togezer.data.plans.startOrchestration
import kotlinx.coroutines.launch

/**
 * L'emplacement `orchestrateur` de la barre du haut : le bouton de l'Orchestrateur sur les
 * événements de l'utilisateur. Lancer un événement le passe en orchestration ; ouvrir
 * l'orchestrateur montre le « Plan auto ». Sans événement lançable dans la liste, l'événement
 * lançable que donne Firestore est proposé ; à défaut, le « Plan auto » s'ouvre.
 */
@Composable
fun OrchestrateurDeLaBarre() {
    val context = LocalContext.current
    val eventsVm: EventsViewModel = viewModel()
    val events by eventsVm.events.collectAsState()
    // The uid is read from FirebaseAuth on every recomposition, not remembered. With nobody signed
    // in it is null, and the button gets a null currentUID.
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    val scope = rememberCoroutineScope()
    var ouvert by remember { mutableStateOf(false) }
    // Holds the id and title returned by firstStartableEvent; while it is non-null, the
    // confirmation dialog is showing.
    var aLancer by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The filtered list is remembered per events value, so evenementsOrchestrables runs again only
    // when the collected list changes.
    OrchestratorToggleButton(
        events = remember(events) { evenementsOrchestrables(events) },
        currentUID = uid,
        onOpenOrchestrator = { ouvert = true },
        onStartOrchestration = { id -> scope.launch { startOrchestration(id) } },
        onAucun = {
            scope.launch {
                // With no signed-in user the lookup is skipped and premier stays null, so the
                // plain orchestrator opens.
                val premier = uid?.let { firstStartableEvent(it) }
                if (premier != null) aLancer = premier else ouvert = true
            }
        },
        modifier = Modifier.testTag("Orchestrateur.btn"),
    )

    // The pair is destructured as (id, titre); dismissing or cancelling only clears it, with
    // nothing started.
    aLancer?.let { (id, titre) ->
        AlertDialog(
            onDismissRequest = { aLancer = null },
            confirmButton = {
                TextButton(onClick = {
                    aLancer = null
                    OrchestratorStateManager.getInstance(context).setMode(TogezerMode.Orchestrateur, id)
                    scope.launch { startOrchestration(id) }
                    ouvert = true
                }) { Text("Orchestrer l'événement") }
            },
            dismissButton = { TextButton(onClick = { aLancer = null }) { Text("Annuler") } },
            title = { Text("🎬 Lancer l'Orchestrateur ?") },
            text = { Text("$titre — l'Orchestrateur s'ouvre pour tous les invités : photos live, checklist et notifications temps réel.", fontSize = 13.sp) },
        )
    }
    if (ouvert) {
        // usePlatformDefaultWidth = false lets the orchestrator screen take the whole window width
        // instead of the platform dialog width. An outside tap and the screen's own onDismiss both
        // close it by clearing ouvert.
        Dialog(onDismissRequest = { ouvert = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            OrchestratorScreen(onDismiss = { ouvert = false })
        }
    }
}
