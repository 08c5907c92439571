/*
 * Renders a round floating button whose look and click behavior depend on which events are
 * orchestrating or can be started at the current minute, as reported by a shared
 * OrchestratorStateManager. A clock state refreshed each minute feeds the manager's queries, and
 * the results pick the glyph, background, badge and click branch on each recomposition. A click
 * either toggles the active event's mode or leads to one confirmation dialog, reached directly for
 * a single startable event or through a chooser for several. Only that confirmation calls
 * onStartOrchestration, after it opens the orchestrator and sets the event's mode. A top-level
 * helper maps Firestore events to the lite model, with a window from two hours before to six hours
 * after each event's date.
 */
package fr.fendaro.togezer.features.orchestrator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.events.FirestoreEvent
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.util.Date
import kotlinx.coroutines.delay

/** ------------------------------------------------------------------ *
 *  Bouton flottant de l'Orchestrateur. Adaptatif :
 *  - Orchestration active → bascule le mode (🎭 / 📋) ; ouvre l'orchestrateur
 *    en quittant le mode Planificateur.
 *  - Un seul événement lançable → clap 🎬 LANCE l'orchestration (après confirmation).
 *  - Plusieurs → clap 🎬 ouvre un chooser (liste des événements) ; choisir l'un
 *    déclenche la confirmation qui l'orchestre.
 *  - Aucun → 🎭, appelle `onAucun`.
 * ------------------------------------------------------------------ */

@Composable
fun OrchestratorToggleButton(
    events: List<TogezerEventLite>,
    currentUID: String?,
    onOpenOrchestrator: (eventID: String) -> Unit,
    onStartOrchestration: (eventID: String) -> Unit,
    onAucun: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember keeps the manager reference across recompositions, so getInstance is not called
    // again on each one.
    val manager = remember { OrchestratorStateManager.getInstance(context) }
    val modes by manager.statesByEvent.collectAsState()

    // Refreshed every minute while the button is composed, so active and startable events follow
    // orchestration windows as they open and close.
    val now by produceState(initialValue = Date()) {
        // The loop has no exit of its own; it stops when the button leaves composition, because
        // produceState cancels its coroutine then. The first value is the time of first
        // composition, so the window checks can lag real time by up to a minute.
        while (true) {
            delay(60_000L)
            value = Date()
        }
    }
    // These three queries run again on every recomposition with the same now. Only the preferred
    // active event and the startable list take currentUID, while the badge count considers every
    // event in the list.
    val activeEvent = manager.preferredActiveEvent(now, events, currentUID)
    val activeEventsCount = manager.activeEventsAt(now, events).size
    val startableEvents = manager.startableEventsAt(now, events, currentUID)
    val hasActiveOrchestration = activeEvent != null
    // An active orchestration takes priority: when any event is active, startable events are
    // ignored for the glyph, color and click, even if some exist.
    val hasStartableEvent = !hasActiveOrchestration && startableEvents.isNotEmpty()

    // The order decides the glyph: a startable event shows the clap, and an active event shows the
    // checklist unless its mode is Planificateur. An active event in Planificateur mode and the
    // no-event case both show the mask.
    val glyph = when {
        hasStartableEvent -> "🎬"
        activeEvent != null && manager.modeFor(activeEvent.id) != TogezerMode.Planificateur -> "📋"
        else -> "🎭"
    }

    // The confirmation dialog needs both confirmEvent and showDialog; every path that opens it
    // sets both, and every close clears both. These states survive recomposition but reset if the
    // button leaves composition.
    var confirmEvent by remember { mutableStateOf<TogezerEventLite?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    var showChooser by remember { mutableStateOf(false) }

    // The shadow is deeper for an active orchestration, 8 dp against 4 dp. The background picks
    // TogezerMint, a fixed startable color or a faint white, in the same priority as the click
    // branches.
    Box(
        modifier = modifier
            .size(40.dp)
            .shadow(elevation = if (hasActiveOrchestration) 8.dp else 4.dp, shape = CircleShape)
            .background(
                color = when {
                    hasActiveOrchestration -> TogezerMint.copy(alpha = 0.9f)
                    hasStartableEvent -> Color(0xFF00BCD4).copy(alpha = 0.9f)
                    else -> Color.White.copy(alpha = 0.15f)
                },
                shape = CircleShape,
            )
            .border(1.5.dp, Color.White.copy(alpha = 0.85f), CircleShape)
            .clickable {
                // Branches are tried in order, so branch 2 with its count check must come before
                // the generic startable branch 3.
                when {
                    // 1) Orchestration active → bascule le mode ; ouvre l'orchestrateur en quittant le Planificateur.
                    hasActiveOrchestration && activeEvent != null -> {
                        // The mode is read before toggle, so the check sees the mode being left.
                        // Starting in Planificateur, the click toggles and then opens the
                        // orchestrator for that event; from any other mode it only toggles.
                        val mode = manager.modeFor(activeEvent.id)
                        manager.toggle(activeEvent.id)
                        if (mode == TogezerMode.Planificateur) onOpenOrchestrator(activeEvent.id)
                    }
                    // 2) Un seul événement lançable → confirmation.
                    hasStartableEvent && startableEvents.size == 1 -> {
                        // Index 0 is in range because this branch requires exactly one startable
                        // event.
                        confirmEvent = startableEvents[0]
                        showDialog = true
                    }
                    // 3) Plusieurs → chooser.
                    hasStartableEvent -> showChooser = true
                    // 4) Aucun → onAucun.
                    else -> onAucun?.invoke()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, fontSize = 20.sp)
        // Badge « N événements orchestrés » en chevauchement.
        if (hasActiveOrchestration && activeEventsCount > 1) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-4).dp)
                    .background(Color.Red, CircleShape)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("$activeEventsCount", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black)
            }
        }
    }

    // Confirmation — « Lancer l'Orchestrateur ? » : ouvre l'orchestrateur ET passe
    // l'événement en mode Orchestrateur.
    val event = confirmEvent
    // Copying confirmEvent into a local val lets the lambdas below use a non-null event that does
    // not change while this dialog is composed. On confirm, the orchestrator is opened, the event
    // is set to Orchestrateur mode and onStartOrchestration is called, in that order, before both
    // states are cleared.
    if (showDialog && event != null) {
        AlertDialog(
            onDismissRequest = { showDialog = false; confirmEvent = null },
            confirmButton = {
                TextButton(onClick = {
                    onOpenOrchestrator(event.id)
                    manager.setMode(TogezerMode.Orchestrateur, event.id)
                    onStartOrchestration(event.id)
                    showDialog = false; confirmEvent = null
                }) { Text("Orchestrer l'événement") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false; confirmEvent = null }) { Text("Annuler") }
            },
            title = { Text("🎬 Lancer l'Orchestrateur ?") },
            text = { Text("${event.title} — l'Orchestrateur s'ouvre pour tous les invités : photos live, checklist et notifications temps réel.", fontSize = 13.sp) },
        )
    }

    // Chooser — plusieurs événements lançables.
    if (showChooser) {
        // The chooser lists the startable events as computed at this recomposition, so the list
        // can change while it is open when the minute clock ticks. Picking one closes the chooser
        // and opens the confirmation for that event; its only button just closes it.
        AlertDialog(
            onDismissRequest = { showChooser = false },
            confirmButton = { TextButton(onClick = { showChooser = false }) { Text("Annuler") } },
            title = { Text("🎬 Choisir l'événement à orchestrer") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    startableEvents.forEach { event ->
                        TextButton(
                            onClick = {
                                showChooser = false
                                confirmEvent = event
                                showDialog = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(event.title, modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold) }
                    }
                }
            },
        )
    }
}

/** Construit les [TogezerEventLite] orchestrables depuis les événements Firestore :
 *  date de l'événement + fenêtre de -2h à +6h autour de cette date. */
fun evenementsOrchestrables(events: List<FirestoreEvent>): List<TogezerEventLite> =
    events.mapNotNull { e ->
        val date = e.date?.toDate() ?: return@mapNotNull null
        // Example: an event at 20:00 gets its window from 18:00 to 02:00 the next day
        // (3600_000 ms per hour). The event has no creation date here, so createdAt is its date.
        TogezerEventLite(
            id = e.id, title = e.title, date = date, createdAt = date,
            isCancelled = e.isCancelled || e.status == "cancelled", isOrchestrating = e.isOrchestrating || e.status == "inProgress",
            isConfirmed = e.isConfirmed || e.status in listOf("confirmed", "inProgress", "closed"),
            organizerFirebaseUID = e.organizerFirebaseUID,
            resolvedOrchestratorStart = Date(date.time - 2 * 3600_000L),
            resolvedOrchestratorEnd = Date(date.time + 6 * 3600_000L),
        )
    }
