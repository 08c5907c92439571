/*
 * Hosts the plans tab. It collects the view model's events, private events, trips, colocations and
 * pots, turns them into UI models, and shows one of four action views chosen by the chips at the
 * top. Taps either reach the caller's callbacks or set one of the saveable ids below, and each id
 * opens a full-screen Dialog while it is non-null. zenOuvert routes the optional entry chips to
 * their screens by a string key. Several of those screens, like the to-finalise list, fill
 * petalsDraft and raise showPlanComposer, so PlanComposerScreen opens prefilled. The helpers at
 * the end decide each plan's displayed status and which view lists it.
 */
package fr.fendaro.togezer.features.plans

import fr.fendaro.togezer.features.petals.PetalsScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.events.EventsViewModel
import fr.fendaro.togezer.data.events.FirestoreEvent
import fr.fendaro.togezer.data.events.FirestoreNT
import fr.fendaro.togezer.data.events.FirestoreTrip
import fr.fendaro.togezer.data.plans.loadPlanDraftFromFirestore
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.coloc.ColocationDetailScreen
import fr.fendaro.togezer.ui.components.GuestGateReason
import fr.fendaro.togezer.ui.components.LocalGuestGate
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.detail.CreateTripScreen
import fr.fendaro.togezer.features.detail.RecommendationsScreen
import fr.fendaro.togezer.features.detail.TripDetailScreen
import fr.fendaro.togezer.ui.tooltip.helpTooltip
import fr.fendaro.togezer.features.detail.VoiceIntentScreen
import fr.fendaro.togezer.features.extra.NouvelleColocSheet
import fr.fendaro.togezer.features.extra.PrivateEventWizardScreen
import fr.fendaro.togezer.features.extra.WidgetDataWriter
import fr.fendaro.togezer.features.nt.NTDashboardScreen
import fr.fendaro.togezer.model.PlanDraft
import fr.fendaro.togezer.features.zen.ZenPlanFullScreen
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch

/**
 * Onglet « Plans » : les plans de l'utilisateur par action (Agenda, Nouveau, Pot commun, Rappel),
 * lus en temps réel par EventsViewModel. Un tap sur un événement demande son ouverture.
 */
@Composable
fun PlansScreen(
    vm: EventsViewModel = viewModel(),
    onEventTap: (String) -> Unit = OuverturesDemandees::ouvrirEvenement,
    onTripTap: ((String) -> Unit)? = null,
    onNTTap: ((String) -> Unit)? = null,
) {
    // Sans hôte qui l'ouvre ailleurs, un événement privé s'ouvre ici, dans son tableau de bord.
    var ntOuvert by rememberSaveable { mutableStateOf<String?>(null) }
    // When the host gives no onNTTap, the id goes into ntOuvert and the dashboard dialog below
    // opens.
    val ouvrirNT = onNTTap ?: { id: String -> ntOuvert = id }
    // Open ids and the chosen action use rememberSaveable, so they survive recreation;
    // nouvelleColoc uses plain remember and does not.
    var tripOuvert by rememberSaveable { mutableStateOf<String?>(null) }
    var colocOuverte by rememberSaveable { mutableStateOf<String?>(null) }
    var nouvelleColoc by remember { mutableStateOf(false) }
    val guestGate = LocalGuestGate.current
    val ouvrirTrip = onTripTap ?: { id: String -> tripOuvert = id }
    // Each collection is read as state, so any update from EventsViewModel recomposes the whole
    // tab.
    val events by vm.events.collectAsState()
    val nts by vm.ntEvents.collectAsState()
    val trips by vm.trips.collectAsState()
    val colocs by vm.colocs.collectAsState()
    val cagnottes by vm.cagnottes.collectAsState()
    var action by rememberSaveable { mutableStateOf(PlansAction.AGENDA) }
    val fmt = vm.dateFormatter
    // Null when signed out; nouveauxPlans then treats every plan as someone else's.
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    // Taken again on every recomposition and shared by the status, widget and reminder checks, so
    // a plan can move to another view on the next update.
    val now = System.currentTimeMillis()
    // Le composeur de plan : vide pour un nouveau plan, chargé pour finaliser un des miens.
    val showPlanComposer = remember { mutableStateOf(false) }
    // The starting draft for PlanComposerScreen. null means a fresh plan. Otherwise it holds a
    // draft loaded for finalising or built by the petals, the AI planner or the voice entry.
    val petalsDraft = remember { mutableStateOf<PlanDraft?>(null) }
    val scope = rememberCoroutineScope()
    val ctxLocal = LocalContext.current
    // A null id opens an empty composer. With an id, the draft is loaded first; if
    // loadPlanDraftFromFirestore returns null, the launch returns early and the composer stays
    // closed. The trailing Unit makes the lambda return Unit rather than the Job.
    val ouvrirComposeur = { id: String? ->
        scope.launch {
            petalsDraft.value = id?.let { loadPlanDraftFromFirestore(it) ?: return@launch }
            showPlanComposer.value = true
        }
        Unit
    }
    // Every EventUI is built with the same now, so the agenda, widget and reminders agree on each
    // status.
    val ui = events.map { it.toUI(fmt::formatDate, now) }
    val context = LocalContext.current
    // Le widget d'écran d'accueil montre le prochain plan à venir (aucun : sa section se masque).
    LaunchedEffect(ui) {
        // The first agenda plan at or after now. Undated plans have rawTimestamp 0, so they never
        // qualify.
        val prochain = agendaEvents(ui).firstOrNull { it.rawTimestamp >= now }
        // When no plan qualifies, the widget receives three empty strings.
        WidgetDataWriter.updateNextEvent(context, prochain?.title.orEmpty(), prochain?.date.orEmpty(), prochain?.location.orEmpty())
    }
    // Flags are read once per entry into composition; a change takes effect the next time the tab
    // is composed anew.
    val zen = remember { FeatureFlagsService(context).isEnabled(FeatureFlag.ZEN_PLAN) }
    val recos = remember { FeatureFlagsService(context).isEnabled(FeatureFlag.AI_RECOMMENDATIONS) }
    val experiences = remember { FeatureFlagsService(context).isEnabled(FeatureFlag.EXPERIENCE_NETWORK) }
    // The key of the extra screen to show, matched by the when at the bottom.
    var zenOuvert by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Text(Tab.Plans.label, color = Tab.Plans.color, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 16.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Action chips come first, then the flag-gated entries, then the entries shown only
            // under Nouveau, all in one horizontally scrolling row.
            PlansAction.entries.forEach { a -> ActionChip(a, a == action) { action = a } }
            // Drapeau ZEN_PLAN : les deux entrées ZenPlan (plan décrit en une phrase, assistant bien-être).
            if (zen) {
                EntreeChip(stringResource(R.string.plans_entree_smartplan)) { zenOuvert = "smart" }
                EntreeChip(stringResource(R.string.plans_entree_zenplan)) { zenOuvert = "zen" }
            }
            // Drapeau AI_RECOMMENDATIONS : les recommandations de sorties par l'IA.
            if (recos) EntreeChip("💡 " + stringResource(R.string.plans_recommandations_ia)) { zenOuvert = "recos" }
            // Drapeau EXPERIENCE_NETWORK : la recherche d'expériences (destination ou catégorie).
            if (experiences) EntreeChip("🧭 " + stringResource(R.string.plans_experiences)) { zenOuvert = "experiences" }
            // Dans « Nouveau », les autres façons de commencer : un événement décrit en une phrase, une virée, un événement privé.
            if (action == PlansAction.NOUVEAU) {
                EntreeChip("🎙️ " + stringResource(R.string.plans_decrire_evenement)) { zenOuvert = "voix" }
                EntreeChip("🤖 " + stringResource(R.string.ai_planner_title)) { zenOuvert = "planificateur" }
                EntreeChip("✈️ " + stringResource(R.string.new_trip)) { zenOuvert = "viree" }
                EntreeChip("✨ " + stringResource(R.string.gapsbatch_notre_togezer)) { zenOuvert = "nt" }
                EntreeChip("🌸 " + stringResource(R.string.plans_petales)) { zenOuvert = "petales" }
                EntreeChip("👻 " + stringResource(R.string.plans_mode_fantome)) { zenOuvert = "fantome" }
            }
        }
        // Pot commun is not a LazyColumn. A pot tap goes to onEventTap, and creating a colocation
        // must first pass the guest gate.
        if (action == PlansAction.POT_COMMUN) PotCommunContent(colocs.map { it.toUI() }, cagnottes.map { it.toUI() }, onColocTap = { colocOuverte = it }, onCagnotteTap = onEventTap,
            onNouvelleColoc = { guestGate.require(GuestGateReason.CreateColoc) { nouvelleColoc = true } })
        else LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            when (action) {
                PlansAction.AGENDA -> {
                    // agendaEvents drops closed plans and sorts by rawTimestamp. It maps 0 to
                    // Long.MAX_VALUE, so undated plans come last.
                    val agenda = agendaEvents(ui)
                    // The empty state is an extra item; eventItems still runs and adds nothing.
                    if (agenda.isEmpty()) item { EmptyState("📅", stringResource(R.string.plans_aucun_a_venir), stringResource(R.string.plans_cree_ton_premier)) }
                    eventItems(agenda, onEventTap)
                }
                PlansAction.NOUVEAU -> {
                    // aFinaliser holds my own upcoming or suspended plans; invitations holds the
                    // open plans organised by others.
                    val (aFinaliser, invitations) = nouveauxPlans(events, ui, uid)
                    val tripsUI = trips.map { it.toUI(fmt::formatDate) }
                    val ntUI = nts.map { it.toUI(fmt::formatDate) }
                    // The new-plan entry always leads this view, even when every section is empty.
                    item(key = "nouveau-plan") { NouveauPlanEntree { ouvrirComposeur(null) } }
                    // Une section n'apparaît que si elle a des plans.
                    if (invitations.isNotEmpty()) { item(content = ComposableSingletons.nouveauxPlansLabel); eventItems(invitations, onEventTap); item(content = ComposableSingletons.sectionSpacer) }
                    // Invitations go through onEventTap, but my plans to finalise reopen in the
                    // composer, loaded by id.
                    if (aFinaliser.isNotEmpty()) { item(content = ComposableSingletons.mesProchainsPlansAFinaliserLabel); eventItems(aFinaliser) { ouvrirComposeur(it) }; item(content = ComposableSingletons.sectionSpacer) }
                    if (ntUI.isNotEmpty()) {
                        item(content = ComposableSingletons.mesGrandsMomentsLabel)
                        // Events, private events and trips share one LazyColumn, whose keys must
                        // be unique. The "nt-" and "trip-" prefixes keep an id that appears in two
                        // collections from colliding.
                        items(ntUI.size, key = { "nt-" + ntUI[it].id }) { i -> NTCard(ntUI[i]) { ouvrirNT(ntUI[i].id) } }
                        item(content = ComposableSingletons.sectionSpacer)
                    }
                    if (tripsUI.isNotEmpty()) {
                        item(content = ComposableSingletons.mesVireesLabel)
                        items(tripsUI.size, key = { "trip-" + tripsUI[it].id }, itemContent = TripItem(tripsUI, ouvrirTrip) as @Composable LazyItemScope.(Int) -> Unit)
                    }
                    // The empty state appears only when all four sections are empty, and it still
                    // sits below the new-plan entry.
                    if (invitations.isEmpty() && aFinaliser.isEmpty() && ntUI.isEmpty() && tripsUI.isEmpty())
                        item { EmptyState("✨", stringResource(R.string.plans_rien_de_nouveau), stringResource(R.string.plans_rien_de_nouveau_detail)) }
                }
                // Pot commun is handled above, outside the list; this branch keeps the when
                // exhaustive.
                PlansAction.POT_COMMUN -> Unit
                PlansAction.RAPPEL -> {
                    // rappels keeps every in-progress plan, plus dated, non-closed plans from one
                    // day before now to two days after. With now at hour 0, that window runs from
                    // hour -24 to hour 48.
                    val rappels = rappels(ui, now)
                    item(content = ComposableSingletons.rappelsEtActionsTitle)
                    if (rappels.isEmpty()) item(content = ComposableSingletons.aucunRappelContent)
                    // Keys carry the "rappel-" prefix, and a tap opens the event by id through
                    // onEventTap.
                    items(rappels.size, key = { "rappel-" + rappels[it].id }, contentType = PlansScreenKtRappelContentLambda418Lambda417InlinedItemsDefault3({ null }, rappels),
                        itemContent = PlansScreenKtRappelContentLambda418Lambda417InlinedItemsDefault4(rappels) { onEventTap(it.id) } as @Composable LazyItemScope.(Int) -> Unit)
                }
            }
        }
    }
    if (showPlanComposer.value) {
        // Turning off usePlatformDefaultWidth lets the composer take the full width. Save and
        // Launch run saveDraft and launchDraft in this screen's scope, which outlives the dialog.
        // Both calls also receive showPlanComposer and petalsDraft.
        Dialog(onDismissRequest = { showPlanComposer.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            PlanComposerScreen(
                petalsDraft.value, onCancel = { showPlanComposer.value = false },
                onSave = { scope.launch { saveDraft(it, ctxLocal, showPlanComposer, petalsDraft) } },
                onLaunch = { scope.launch { launchDraft(it, ctxLocal, showPlanComposer, petalsDraft) } },
            )
        }
    }
    // Reached only through the ouvrirNT fallback, so it stays closed when the host supplies
    // onNTTap. Trips below work the same way.
    ntOuvert?.let { id ->
        Dialog(onDismissRequest = { ntOuvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            NTDashboardScreen(id) { ntOuvert = null }
        }
    }
    tripOuvert?.let { id ->
        Dialog(onDismissRequest = { tripOuvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            TripDetailScreen(id) { tripOuvert = null }
        }
    }
    if (nouvelleColoc) {
        Dialog(onDismissRequest = { nouvelleColoc = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            // A newly created colocation closes the sheet and opens its detail at once through
            // colocOuverte.
            NouvelleColocSheet(onDismiss = { nouvelleColoc = false }) { id -> nouvelleColoc = false; colocOuverte = id }
        }
    }
    colocOuverte?.let { id ->
        Dialog(onDismissRequest = { colocOuverte = null }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            ColocationDetailScreen(id) { colocOuverte = null }
        }
    }
    zenOuvert?.let { quoi ->
        Dialog(onDismissRequest = { zenOuvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            // Routes on the key set by the chips; "smart" and any unknown key fall to
            // SmartPlanScreen. The petals, AI planner and voice entries fill petalsDraft and raise
            // showPlanComposer.
            when (quoi) {
                "zen" -> ZenPlanFullScreen { zenOuvert = null }
                "recos" -> RecommendationsScreen { zenOuvert = null }
                "experiences" -> fr.fendaro.togezer.features.detail.ExperienceSearchScreen { zenOuvert = null }
                "nt" -> PrivateEventWizardScreen { zenOuvert = null }
                "fantome" -> fr.fendaro.togezer.features.fantome.ModeFantome()
                // Les 4 pétales (qui, quoi, quand, où) ouvrent le composeur prérempli.
                "petales" -> PetalsScreen(context.resources.configuration.locales[0].language == "en", onDismiss = { zenOuvert = null }) { sel ->
                    zenOuvert = null; petalsDraft.value = planDesPetales(sel); showPlanComposer.value = true
                }
                // Le plan proposé par le planificateur IA ouvre le composeur prérempli (titre, date, lieu).
                "planificateur" -> fr.fendaro.togezer.features.detail.AIPlannerScreen(onDismiss = { zenOuvert = null }) { titre, date, lieu ->
                    petalsDraft.value = planDecrit(fr.fendaro.togezer.features.detail.VoiceEventIntent(titre, date, "", lieu, "")); showPlanComposer.value = true
                }
                "viree" -> CreateTripScreen(onDismiss = { zenOuvert = null }) { id -> zenOuvert = null; ouvrirTrip(id) }
                // L'événement décrit en une phrase ouvre le composeur prérempli.
                "voix" -> VoiceIntentScreen(onDismiss = { zenOuvert = null }) { vi ->
                    zenOuvert = null; petalsDraft.value = planDecrit(vi); showPlanComposer.value = true
                }
                else -> SmartPlanScreen { zenOuvert = null }
            }
        }
    }
}

/**
 * Keys are the event ids, so one list must not hold the same id twice.
 */
private fun LazyListScope.eventItems(list: List<EventUI>, onEventTap: (String) -> Unit) =
    items(list.size, key = { list[it].id }, itemContent = EventItem(list, onEventTap) as @Composable LazyItemScope.(Int) -> Unit)

@Composable
private fun EntreeChip(label: String, onClick: () -> Unit) {
    Text(label, color = TogezerMint, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(SurfaceDark).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp))
}

/**
 * The label defaults to the localized new-plan string; the parameter lets a caller pass another.
 */
@Composable
internal fun NouveauPlanEntree(label: String = stringResource(R.string.plans_nouveau_plan), onClick: () -> Unit) {
    Text(
        label, color = TogezerMint, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(SurfaceDark).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

@Composable
private fun ActionChip(a: PlansAction, selected: Boolean, onClick: () -> Unit) {
    // The tooltip key is "plans_action_" plus the lowercased action name, so AGENDA gives
    // "plans_action_agenda". POT_COMMUN uses "plans_action_encours" instead.
    Row(
        Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) a.color.copy(alpha = 0.2f) else SurfaceDark)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp)
            .helpTooltip(if (a == PlansAction.POT_COMMUN) "plans_action_encours" else "plans_action_" + a.name.lowercase()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(a.icon, null, tint = a.color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(a.label, color = if (selected) a.color else OnSurfaceMuted, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    }
}

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
 */
private const val JOUR_MS = 86_400_000L

/**
 * Statut affiché : celui du document et de ses drapeaux (lancé : isConfirmed, suspendu : isCancelled) ;
 * un plan suspendu ou passé depuis plus d'un jour est clôturé.
 */
internal fun statutAffiche(status: String, dateMs: Long?, now: Long, isConfirmed: Boolean = false, isCancelled: Boolean = false): EventStatus = when {
    // Branches are tried in order, so closure beats everything else. A confirmed plan dated 25
    // hours ago, or any suspended plan, is CLOSED. A "live" plan 23 hours past stays IN_PROGRESS,
    // and a null date never closes by age.
    isCancelled || status == "closed" || status == "done" || (dateMs != null && dateMs < now - JOUR_MS) -> EventStatus.CLOSED
    status == "in_progress" || status == "live" -> EventStatus.IN_PROGRESS
    isConfirmed || status == "confirmed" -> EventStatus.CONFIRMED
    else -> EventStatus.UPCOMING
}

internal fun FirestoreEvent.toUI(format: (Timestamp?) -> String, now: Long): EventUI {
    // rawTimestamp becomes 0 when the event has no date; agendaEvents, rappels and the widget
    // treat 0 as undated.
    val ms = date?.toDate()?.time
    val st = statutAffiche(status, ms, now, isConfirmed, isCancelled)
    // The title gets the emoji prefix, and the strip runs from the status color to that color at
    // 30% alpha.
    return EventUI(id, "$emoji $title", format(date), location, membersCount, st, listOf(st.color, st.color.copy(alpha = 0.3f)), rawTimestamp = ms ?: 0L)
}

/**
 * Trips have no status, so their strip always uses the cyan-to-mint pair.
 */
internal fun FirestoreTrip.toUI(format: (Timestamp?) -> String) =
    TripUI(id, title, format(startDate), format(endDate), destination, membersCount, listOf(TogezerCyan, TogezerMint))

/** Couleur "#RRGGBB" d'un NT ; une valeur illisible garde le violet par défaut. */
internal fun couleurTheme(hex: String): Color =
    Color(0xFF000000 or (hex.removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16) ?: 0x6C5CE7L))

/**
 * couleurTheme drops a leading "#", requires exactly six hex digits and forces full alpha by
 * OR-ing in 0xFF000000. A shorter, longer or non-hex value takes the fallback constant.
 */
internal fun FirestoreNT.toUI(format: (Timestamp?) -> String) =
    NTEventUI(id, title, kind, kindEmoji, format(startDate), couleurTheme(themeColor))

/** Agenda : les plans non clôturés, du plus proche au plus lointain (sans date en dernier). */
internal fun agendaEvents(ui: List<EventUI>) =
    ui.filter { it.status != EventStatus.CLOSED }.sortedBy { if (it.rawTimestamp == 0L) Long.MAX_VALUE else it.rawTimestamp }

/**
 * Nouveau : les plans que j'organise et qui restent à confirmer (ou suspendus), puis ceux où je suis invité
 * (organisés par un autre), non clôturés.
 */
internal fun nouveauxPlans(events: List<FirestoreEvent>, ui: List<EventUI>, uid: String?): Pair<List<EventUI>, List<EventUI>> {
    // Un de mes plans suspendus reste à finaliser : c'est dans le composeur que je le rétablis.
    val ouverts = events.zip(ui).filter { it.second.status != EventStatus.CLOSED || (it.first.isCancelled && it.first.organizerFirebaseUID == uid) }
    // ouverts pairs each event with the EventUI built from it, which relies on ui being events
    // mapped in order, as PlansScreen builds it. statutAffiche always makes a suspended event
    // CLOSED, so the second condition is what keeps my own suspended plans. With a null uid,
    // nothing counts as mine.
    val (miens, autres) = ouverts.partition { uid != null && it.first.organizerFirebaseUID == uid }
    // Of my plans, only UPCOMING or suspended ones stay, so my confirmed or in-progress plans
    // appear in neither list. Every open plan of others becomes an invitation.
    return miens.filter { it.second.status == EventStatus.UPCOMING || it.first.isCancelled }.map { it.second } to autres.map { it.second }
}

/** Rappels : les plans non clôturés des prochaines 48 heures (ou en cours). */
internal fun rappels(ui: List<EventUI>, now: Long) =
    ui.filter { it.status == EventStatus.IN_PROGRESS || (it.status != EventStatus.CLOSED && it.rawTimestamp != 0L && it.rawTimestamp in (now - JOUR_MS)..(now + 2 * JOUR_MS)) }
