/*
 * Opens the composer for an existing event as a full-screen dialog, and turns a spoken event
 * description into a fresh draft. The dialog appears only after the draft has loaded, and a
 * missing draft closes it at once. Spoken dates are read either as an ISO date-time or as weekday,
 * day and month in the phone's language.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fendaro.togezer.data.events.CreationEvenement
import fr.fendaro.togezer.data.plans.loadPlanDraftFromFirestore
import fr.fendaro.togezer.features.detail.VoiceEventIntent
import fr.fendaro.togezer.model.PlanDraft
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale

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
    // Keyed on eventId, so a different id reloads the draft. Until the load finishes, ouvert stays
    // false and nothing is drawn.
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

/** Un plan neuf prérempli par l'événement décrit à voix haute (titre, date et heure comprises, lieu, description). */
internal fun planDecrit(vi: VoiceEventIntent): PlanDraft = nouveauPlan().let { d ->
    val date = CreationEvenement.dateDepuisQuand(quandDecrit(vi.date, vi.time), d.date)
    d.copy(title = vi.title, placeName = vi.place, note = vi.description, date = date,
        blocs = d.blocs.map {
            // The place becomes the location bloc's name only when it is not blank. The when bloc
            // is rewritten from the resolved date, so the bloc and the draft date agree.
            if (it.id == "location" && vi.place.isNotBlank()) it.copy(values = it.values + ("name" to vi.place))
            else if (it.id == "when") it.copy(values = CreationEvenement.valeursQuand(date)) else it
        })
}

/**
 * Les valeurs du bloc « Quand » d'une date comprise : "2026-12-19T20:30" (le planificateur), ou
 * "samedi 19 décembre" (dans la langue du téléphone, l'année où ce jour tombe un samedi) et [heure].
 */
internal fun quandDecrit(date: String, heure: String): Map<String, String> {
    val an = LocalDate.now().year
    // An ISO date-time wins and the separate heure is ignored: "2026-12-19T20:30" gives date
    // "2026-12-19" and time "20:30".
    runCatching { LocalDateTime.parse(date) }.getOrNull()?.let { return mapOf("date" to it.toLocalDate().toString(), "time" to it.toLocalTime().toString()) }
    // Tries this year, then next. java.time rejects a date whose weekday does not match the named
    // one, so the first year where that day falls on the named weekday is kept. If neither year
    // matches, the date is left empty.
    val jour = (an..an + 1).firstNotNullOfOrNull { a ->
        runCatching { LocalDate.parse(date, DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("EEEE d MMMM").parseDefaulting(ChronoField.YEAR, a.toLong()).toFormatter(Locale.getDefault())) }.getOrNull()
    }
    return mapOf("date" to jour?.toString().orEmpty(), "time" to heure)
}
