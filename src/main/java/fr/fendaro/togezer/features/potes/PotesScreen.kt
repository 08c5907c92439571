/*
 * Composes the Potes tab from a single function that holds all navigation state in remembered
 * flags and ids. Band rows, menus and buttons only set these states. Each composition then checks
 * the full-screen flags in a fixed order, composes the first one that is set and returns, so
 * nothing else of the tab is drawn while it is open. Otherwise it draws the title, the section
 * chips and either a full-frame section screen or a lazy list for that section, followed by the
 * sheets and dialogs whose states are set. Many band screens read their band from moodBandId and
 * menuBandName, which the band menu fills before it sets a flag.
 */
package fr.fendaro.togezer.features.potes

import androidx.activity.compose.BackHandler
import fr.fendaro.togezer.features.plans.FriendBalanceScreen
import fr.fendaro.togezer.features.detail.BandAvailabilityScreen
import fr.fendaro.togezer.features.extra.BandLexiqueScreen
import fr.fendaro.togezer.features.extra.BandMoodScreen
import fr.fendaro.togezer.features.extra.BandWrappedScreen
import fr.fendaro.togezer.features.extra.BandWrappedStats
import fr.fendaro.togezer.features.extra.chargerBandWrapped
import fr.fendaro.togezer.features.extra.BandRotationScreen
import fr.fendaro.togezer.features.extra.FunPollScreen
import fr.fendaro.togezer.features.extra.PerfectPlanScreen
import fr.fendaro.togezer.features.extra.WidgetDataWriter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.invite.ContexteInvitation
import fr.fendaro.togezer.features.invite.SelecteurDestinatairesDialogue
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.FirestoreBande
import fr.fendaro.togezer.data.potes.PotesViewModel
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.quickpoll.QuickPollService
import fr.fendaro.togezer.features.quickpoll.CreateQuickPollSheet
import fr.fendaro.togezer.features.social.BandFormData
import fr.fendaro.togezer.features.social.BandFormSheet
import fr.fendaro.togezer.features.social.BandVoicemailScreen
import fr.fendaro.togezer.features.social.BandeDuPanneau
import fr.fendaro.togezer.features.social.LivingWallScreen
import fr.fendaro.togezer.features.social.PanneauBande
import fr.fendaro.togezer.features.social.VirtualSalonScreen
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.tchatgz.TchatGZScreen
import fr.fendaro.togezer.features.messaging.BandSummary
import fr.fendaro.togezer.features.messaging.ContactSummary
import fr.fendaro.togezer.features.messaging.ConversationsScreen
import fr.fendaro.togezer.features.messaging.MessageComposerWizard
import fr.fendaro.togezer.features.messaging.QuickMessageDest
import fr.fendaro.togezer.features.messaging.QuickMessageScreen
import fr.fendaro.togezer.model.tchatgz.MessageContext
import com.google.firebase.auth.FirebaseAuth
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import fr.fendaro.togezer.model.PlanDraft
import fr.fendaro.togezer.features.ai.BandOrganismScreen
import fr.fendaro.togezer.features.ai.BandPersonalitiesScreen
import fr.fendaro.togezer.features.ai.EcranIAAvecRetour
import fr.fendaro.togezer.features.ai.SocialPredictorScreen
import fr.fendaro.togezer.features.ai.TGZInsightsSection
import fr.fendaro.togezer.features.ai.groupTranslatorContent
import fr.fendaro.togezer.features.ai.personalityInsightsContent
import fr.fendaro.togezer.features.ai.tgzVoiceContent
import fr.fendaro.togezer.features.brain.SocialBrainScreen
import fr.fendaro.togezer.features.extra.BandWeatherScreen
import fr.fendaro.togezer.features.social.SocialGraphScreen
import fr.fendaro.togezer.features.social.TogezerPayScreen
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.tooltip.helpTooltip
import fr.fendaro.togezer.MainActivity
import fr.fendaro.togezer.features.config.DeepLink
import fr.fendaro.togezer.ui.tooltip.TooltipState
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import fr.fendaro.togezer.features.badges.BadgesScreen
import fr.fendaro.togezer.features.cdc.CDCFeedScreen
import fr.fendaro.togezer.features.extra.BandVoiceCreationScreen
import fr.fendaro.togezer.features.pulse.PulseFeedScreen
import fr.fendaro.togezer.features.social.BandNFCTagScreen
import fr.fendaro.togezer.features.social.DJModeScreen
import fr.fendaro.togezer.features.social.BandHubScreen
import fr.fendaro.togezer.features.social.SocialHubScreen
import fr.fendaro.togezer.features.social.SocialDNAScreen

/** Sections que l'onglet sait montrer aujourd'hui. */
private val SECTIONS = listOf(PotesSection.NEWS, PotesSection.CONTACTS, PotesSection.GROUPES, PotesSection.CDC,
    PotesSection.PULSES, PotesSection.SOCIAL_DNA, PotesSection.BADGES, PotesSection.FIL)

/**
 * A colorHex that parseColor rejects, such as an empty string, throws inside runCatching and falls
 * back to a fixed blue.
 */
internal fun FirestoreBande.enBandeUI() = BandeUI(
    id = id, name = name, emoji = emoji, membersCount = membersCount,
    color = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }.getOrDefault(Color(0xFF3B82F6)),
    pendingCount = pendingCount, pendingInvites = pendingInvites, actif = actif,
    memberUIDs = memberUIDs, ownerUID = ownerUID, dissolution = dissolution,
)

/**
 * Arguments are passed by position, so their order must follow the BandeDuPanneau constructor.
 */
internal fun BandeUI.enPanneau() = BandeDuPanneau(id, name, emoji, color, membersCount, actif, memberUIDs, ownerUID, dissolution)

/**
 * Onglet « Potes » : les actus (inbox, sondages rapides) et les bandes (propositions, lignes de
 * bande avec leur menu). Les drapeaux que posent les lignes ouvrent les écrans qu'ils nomment.
 */
@Composable
fun PotesScreen(vm: PotesViewModel = viewModel()) {
    // Every new list from the view model recomposes the screen.
    val bandes by vm.bandes.collectAsState()
    val inbox by vm.inbox.collectAsState()
    // The flow is created once and remembered, and the list stays empty until its first value
    // arrives.
    val polls by remember { QuickPollService.pollsFlow() }.collectAsState(emptyList())
    // Le widget d'écran d'accueil compte les sondages ouverts où je n'ai pas voté.
    val ctxWidget = LocalContext.current
    // Reruns on each new poll list. With 3 active polls and a vote on one of them, the widget gets
    // 2 and the first unvoted title, or null when there is none.
    LaunchedEffect(polls) {
        val moi = FirebaseAuth.getInstance().currentUser?.uid
        val enAttente = polls.filter { it.isActive && it.myVote(moi) == null }
        WidgetDataWriter.updatePendingPolls(ctxWidget, enAttente.size, enAttente.firstOrNull()?.title)
    }
    // Starts on NEWS each time the screen enters composition.
    val section = remember { mutableStateOf(PotesSection.NEWS) }
    val scope = rememberCoroutineScope()
    // Called on every composition whatever the section, so the address book is read as soon as
    // permission exists and the composer below can use it.
    val carnet = carnetDesPotes()
    // Recomputed only when the band list changes; the lookups by id below all read this list.
    val ui = remember(bandes) { bandes.map { it.enBandeUI() } }
    // Requests the public profiles of every member of every band. Their cached names later label
    // the quick message and conversation contacts.
    LaunchedEffect(bandes) { ProfilsPublics.demander(bandes.flatMap { it.memberUIDs }) }

    // État que posent les lignes et le menu des bandes.
    val bandMenuOpenFor = remember { mutableStateOf<String?>(null) }
    val sondageRapide = remember { mutableStateOf(false) }
    val lienDeBandeId = remember { mutableStateOf<String?>(null) }
    val inviterDansBandeId = remember { mutableStateOf<String?>(null) }
    val activiteBande = remember { mutableStateOf<String?>(null) }
    val invitationsDeBandeId = remember { mutableStateOf<String?>(null) }
    // Id of the band whose panel is open; the panel block at the end clears it when the band is
    // missing.
    val panneauDe = remember { mutableStateOf<String?>(null) }
    // Holds the Firestore band rather than the UI one, because the edit form needs its
    // description, colorHex and favorite flag.
    val renommer = remember { mutableStateOf<FirestoreBande?>(null) }
    val expressBande = remember { mutableStateOf<BandeUI?>(null) }
    // Name of the band whose menu was opened, read together with moodBandId by most band tools.
    val menuBandName = remember { mutableStateOf<String?>(null) }
    // Id of the band whose menu was opened last; most band screens read their band from it.
    val moodBandId = remember { mutableStateOf<String?>(null) }
    val bandChatId = remember { mutableStateOf<String?>(null) }
    val organismBandId = remember { mutableStateOf<String?>(null) }
    val organismBandName = remember { mutableStateOf<String?>(null) }
    val grapheDe = remember { mutableStateOf<BandeUI?>(null) }
    val livingWallBandId = remember { mutableStateOf<String?>(null) }
    val livingWallBandName = remember { mutableStateOf<String?>(null) }
    val showLivingWall = remember { mutableStateOf(false) }
    val availabilityBandId = remember { mutableStateOf<String?>(null) }
    // Starts as an empty string while the id starts as null. Both fall back to an empty string
    // when passed on.
    val availabilityBandName = remember { mutableStateOf<String?>("") }
    // Filled by the band rows; null reads as no members.
    val rotationMembers = remember { mutableStateOf<List<String>?>(emptyList()) }
    val perfectPlanMembers = remember { mutableStateOf<List<String>?>(emptyList()) }
    // Twenty-two flags live in one list and are named by position below. Indices 0 to 4, 5 to 9
    // and 15 to 19 are named by destructuring five-element sublists, and the rest by index. Adding
    // a flag means growing the count and giving it an index no other name uses.
    val flags = remember { List(22) { mutableStateOf(false) } }
    val (showVoicemail, showSalon, showBrain, showBalance, showAvailability) = flags.subList(0, 5)
    val (showLexique, showRotation, showFunPoll, showPerfectPlan, showAffinity) = flags.subList(5, 10)
    val showPersonalityFull = flags[10]; val showPredictive = flags[11]; val showBandWeather = flags[12]
    val showPay = flags[13]
    val showPropositions = flags[14]
    val (showBandChat, showBandMood, showOrganism, showPersonality, showTranslator) = flags.subList(15, 20)
    val showVoice = flags[20]
    // These states sit outside the flag list and are set by this screen's own buttons and actions.
    val messageRapide = remember { mutableStateOf(false) }
    val composer = remember { mutableStateOf(false) }
    val conversations = remember { mutableStateOf(false) }
    val showNfcTag = flags[21]
    val showDjMode = remember { mutableStateOf(false) }
    val showBandHub = remember { mutableStateOf(false) }
    val showSouvenirs = remember { mutableStateOf(false) }
    val hubSocial = remember { mutableStateOf(false) }
    val nouvelleBande = remember { mutableStateOf(false) }
    val bandeVocale = remember { mutableStateOf(false) }

    // Une bande demandée (rejointe par lien, carte de réponse) s'ouvre dans son panneau dès qu'elle est dans la liste.
    val bandeDemandee by OuverturesDemandees.bande.collectAsState()
    // Keyed on both the request and the band list, so a request for a band not yet loaded waits
    // until a later list contains it. Clearing the request afterwards keeps the panel from
    // reopening on the next change.
    LaunchedEffect(bandeDemandee, ui) {
        if (bandeDemandee != null && ui.any { it.id == bandeDemandee }) {
            section.value = PotesSection.GROUPES; panneauDe.value = bandeDemandee; OuverturesDemandees.bandeFermee()
        }
    }

    // Écrans plein cadre ouverts par un drapeau.
    grapheDe.value?.let { b ->
        BackHandler { grapheDe.value = null }
        // Organizing from the graph closes it and opens the express event dialog for the same
        // band.
        SocialGraphScreen(bandId = b.id, bandName = b.name, onBack = { grapheDe.value = null },
            onOrganize = { grapheDe.value = null; expressBande.value = b })
        // The early return skips the header, the list and every sheet below, and the same holds
        // for each screen that follows.
        return
    }
    // When several flags are set, the first one checked here is shown, and closing it reveals the
    // next.
    if (showLivingWall.value) {
        BackHandler { showLivingWall.value = false }
        // A missing id or name is passed as an empty string.
        LivingWallScreen(livingWallBandId.value ?: "", livingWallBandName.value ?: "") { showLivingWall.value = false }
        return
    }
    // Messagerie vocale et salon : la bande est celle dont le menu a été ouvert en dernier.
    if (showVoicemail.value) {
        BackHandler { showVoicemail.value = false }
        // Reads the band from moodBandId, not from a dedicated state.
        BandVoicemailScreen(moodBandId.value ?: "", menuBandName.value ?: "") { showVoicemail.value = false }
        return
    }
    if (showSalon.value) {
        BackHandler { showSalon.value = false }
        VirtualSalonScreen(moodBandId.value ?: "", menuBandName.value ?: "") { showSalon.value = false }
        return
    }
    if (showOrganism.value) {
        BackHandler { showOrganism.value = false }
        BandOrganismScreen(organismBandId.value ?: "", organismBandName.value ?: "") { showOrganism.value = false }
        return
    }
    if (showBrain.value) {
        BackHandler { showBrain.value = false }
        // Members come from the current band list; if the band is gone, the list is empty.
        SocialBrainScreen(moodBandId.value ?: "", menuBandName.value ?: "", ui.firstOrNull { it.id == moodBandId.value }?.memberUIDs.orEmpty()) { showBrain.value = false }
        return
    }
    if (showBandWeather.value) {
        BackHandler { showBandWeather.value = false }
        // Member names for the weather screen are found the same way and are empty when the band
        // is missing.
        BandWeatherScreen(moodBandId.value ?: "", ui.firstOrNull { it.id == moodBandId.value }?.memberNames.orEmpty()) { showBandWeather.value = false }
        return
    }
    if (showBandChat.value) {
        BackHandler { showBandChat.value = false }
        // With no band chat id, the chat opens with MessageContext.None.
        TchatGZScreen(bandChatId.value?.let { MessageContext.Band(it) } ?: MessageContext.None) { showBandChat.value = false }
        return
    }
    if (showPay.value) {
        BackHandler { showPay.value = false }
        TogezerPayScreen { showPay.value = false }
        return
    }
    if (showNfcTag.value) {
        BackHandler { showNfcTag.value = false }
        BandNFCTagScreen(moodBandId.value ?: "", menuBandName.value ?: "") { showNfcTag.value = false }
        return
    }
    if (showDjMode.value) {
        BackHandler { showDjMode.value = false }
        DJModeScreen(moodBandId.value ?: "", menuBandName.value ?: "") { showDjMode.value = false }
        return
    }
    if (hubSocial.value) {
        BackHandler { hubSocial.value = false }
        SocialHubScreen { hubSocial.value = false }
        return
    }
    if (showBandHub.value) {
        BackHandler { showBandHub.value = false }
        BandHubScreen(moodBandId.value ?: "", menuBandName.value ?: "") { showBandHub.value = false }
        return
    }
    if (showSouvenirs.value) {
        BackHandler { showSouvenirs.value = false }
        // Keyed on moodBandId. bilan stays null until chargerBandWrapped returns; meanwhile only
        // the back handler is active and the tab stays hidden.
        val bilan by produceState<BandWrappedStats?>(null, moodBandId.value) { value = chargerBandWrapped(moodBandId.value ?: "") }
        bilan?.let { BandWrappedScreen(menuBandName.value ?: "", it) { showSouvenirs.value = false } }
        return
    }
    // Activité et affinités : la bande de l'entrée du menu touchée.
    activiteBande.value?.let { id ->
        ui.firstOrNull { it.id == id }?.let { b ->
            BackHandler { activiteBande.value = null }
            // When the band is no longer in the list, this screen is skipped and the id stays set,
            // so it shows again if the band returns.
            ActiviteBande(b) { activiteBande.value = null }
            return
        }
    }
    // Uses the menu band. If that band is missing, the flag stays set but the normal tab is drawn.
    if (showAffinity.value) {
        ui.firstOrNull { it.id == moodBandId.value }?.let { b ->
            BackHandler { showAffinity.value = false }
            AffinitesBande(b) { showAffinity.value = false }
            return
        }
    }
    if (bandeVocale.value) {
        BackHandler { bandeVocale.value = false }
        // A created band is posted as an open request, and the effect above opens its panel once
        // the band appears in the list.
        BandVoiceCreationScreen(onDismiss = { bandeVocale.value = false }, onCreated = { OuverturesDemandees.ouvrirBande(it) })
        return
    }
    if (showBalance.value) {
        BackHandler { showBalance.value = false }
        FriendBalanceScreen { showBalance.value = false }
        return
    }
    // Écrans IA : prédicteur (la bande du menu ; sa suggestion ouvre l'événement express de la bande),
    // mon rôle, traducteur et TGZ Voice (cartes de la ligne).
    if (showPredictive.value) {
        BackHandler { showPredictive.value = false }
        EcranIAAvecRetour({ showPredictive.value = false }) {
            // The suggestion closes the predictor and opens the express dialog for the menu band.
            // When that band is missing, expressBande becomes null and no dialog shows.
            SocialPredictorScreen(moodBandId.value ?: "", menuBandName.value ?: "") {
                showPredictive.value = false; expressBande.value = ui.firstOrNull { b -> b.id == moodBandId.value }
            }
        }
        return
    }
    if (showPersonality.value) {
        BackHandler { showPersonality.value = false }
        // The insight screens share EcranIAAvecRetour, which receives the close action and the
        // content to show.
        EcranIAAvecRetour({ showPersonality.value = false }) { personalityInsightsContent() }
        return
    }
    // Personnalités (menu) : les rôles des membres de la bande du menu.
    if (showPersonalityFull.value) {
        BackHandler { showPersonalityFull.value = false }
        BandPersonalitiesScreen(moodBandId.value ?: "", menuBandName.value ?: "") { showPersonalityFull.value = false }
        return
    }
    if (showTranslator.value) {
        BackHandler { showTranslator.value = false }
        EcranIAAvecRetour({ showTranslator.value = false }) { groupTranslatorContent() }
        return
    }
    if (showVoice.value) {
        BackHandler { showVoice.value = false }
        EcranIAAvecRetour({ showVoice.value = false }) { tgzVoiceContent() }
        return
    }
    // Outils du menu de bande : la bande est celle dont le menu a été ouvert (moodBandId, menuBandName).
    if (showAvailability.value) {
        BackHandler { showAvailability.value = false }
        // Unlike the other menu tools, this one reads availabilityBandId and availabilityBandName,
        // which the rows fill.
        BandAvailabilityScreen(availabilityBandId.value ?: "", availabilityBandName.value ?: "") { showAvailability.value = false }
        return
    }
    if (showBandMood.value) {
        BackHandler { showBandMood.value = false }
        BandMoodScreen(moodBandId.value ?: "") { showBandMood.value = false }
        return
    }
    if (showLexique.value) {
        BackHandler { showLexique.value = false }
        BandLexiqueScreen(moodBandId.value ?: "", menuBandName.value ?: "") { showLexique.value = false }
        return
    }
    if (showRotation.value) {
        BackHandler { showRotation.value = false }
        // rotationMembers is set by the rows, and null is treated as no members.
        BandRotationScreen(moodBandId.value ?: "", menuBandName.value ?: "", rotationMembers.value.orEmpty()) { showRotation.value = false }
        return
    }
    if (showFunPoll.value) {
        BackHandler { showFunPoll.value = false }
        FunPollScreen(moodBandId.value ?: "", menuBandName.value ?: "", ui.firstOrNull { it.id == moodBandId.value }?.memberNames.orEmpty()) { showFunPoll.value = false }
        return
    }
    if (showPerfectPlan.value) {
        // Needs the band itself to attach the plan. If the band is missing, the flag stays set and
        // the tab is drawn.
        ui.firstOrNull { it.id == moodBandId.value }?.let { b ->
            val ctx = LocalContext.current
            BackHandler { showPerfectPlan.value = false }
            // A proposal becomes a draft for this band with an undecided date. The screen closes
            // only after saveExpressEvent returns, and saveExpressEvent also receives
            // expressBande.
            PerfectPlanScreen(b.name, perfectPlanMembers.value.orEmpty(), onProposer = { titre, plan, lieu ->
                val draft = PlanDraft(title = titre, summary = plan, placeName = lieu, bandeID = b.id, dateIsTBD = true)
                scope.launch { saveExpressEvent(draft, b, ctx, expressBande); showPerfectPlan.value = false }
            }) { showPerfectPlan.value = false }
            return
        }
    }

    // Main layout: the title, the section chips, then one section.
    Column(Modifier.fillMaxSize()) {
        Text(
            Tab.Potes.label, color = Tab.Potes.color, fontSize = 26.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp),
        )
        LazyRow(
            Modifier.padding(vertical = 8.dp).testTag("PotesScreen.sections"), horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
        ) {
            // Chips cover only SECTIONS. Each chip carries a test tag and a help tooltip key built
            // from the section name without underscores; for example, SOCIAL_DNA gives
            // potes_section_socialdna.
            items(SECTIONS) { s ->
                FilterChip(
                    selected = section.value == s, onClick = { section.value = s },
                    label = { Text(s.libelle()) }, modifier = Modifier.testTag("PotesScreen.section.${s.name}").helpTooltip("potes_section_" + s.name.lowercase().replace("_", "")),
                )
            }
        }
        // Sections plein cadre : leur écran tient lieu de liste.
        when (section.value) {
            // return@Column leaves out only the list, so the sheets and dialogs after the Column
            // are still composed. Each of these screens except CDC returns to NEWS when closed.
            PotesSection.CDC -> { CDCFeedScreen(); return@Column }
            PotesSection.PULSES -> { PulseFeedScreen(onDismiss = { section.value = PotesSection.NEWS }); return@Column }
            PotesSection.SOCIAL_DNA -> { SocialDNAScreen(onDismiss = { section.value = PotesSection.NEWS }); return@Column }
            PotesSection.BADGES -> { BadgesScreen(onBack = { section.value = PotesSection.NEWS }); return@Column }
            PotesSection.FIL -> { TchatGZScreen(MessageContext.None) { section.value = PotesSection.NEWS }; return@Column }
            else -> Unit
        }
        @Suppress("UNCHECKED_CAST")
        LazyColumn(Modifier.fillMaxSize().testTag("PotesScreen.list")) {
            when (section.value) {
                // Groups shows the proposals, the creation buttons, a message when there are no
                // bands, then one row per band.
                PotesSection.GROUPES -> {
                    item { PropositionsBandeSection(onOuvrirListe = { showPropositions.value = true }) }
                    item {
                        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { nouvelleBande.value = true }, modifier = Modifier.testTag("PotesScreen.btn.nouvelleBande")) {
                                Text("＋ " + stringResource(R.string.microgaps_creer_la_bande))
                            }
                            TextButton(onClick = { bandeVocale.value = true }, modifier = Modifier.testTag("PotesScreen.btn.bandeVocale")) {
                                Text("🎙️ " + stringResource(R.string.bande_vocale_saisie_instruction))
                            }
                        }
                    }
                    if (ui.isEmpty()) item {
                        Text(stringResource(R.string.choix_bande_aucune), color = OnSurfaceMuted, modifier = Modifier.padding(20.dp))
                    }
                    // BandesItemContent receives every state and callback by position, so the
                    // order here must match its parameters. The menu callbacks close the open menu
                    // before opening their target.
                    val lignes = BandesItemContent(
                        ui, onEvenementExpress = { bandMenuOpenFor.value = null; expressBande.value = it }, onOuvrirPanneau = { panneauDe.value = it.id }, invitationsDeBandeId,
                        bandChatId, showBandChat, livingWallBandId, livingWallBandName, showLivingWall, bandMenuOpenFor, menuBandName,
                        moodBandId, onInviteToBand = { bandMenuOpenFor.value = null; inviterDansBandeId.value = it.id },
                        onGrapheSocial = { bandMenuOpenFor.value = null; grapheDe.value = it }, lienDeBandeId, activiteBande,
                        showVoicemail, showSalon, showBrain, showBalance, availabilityBandId, availabilityBandName, showAvailability,
                        showLexique, rotationMembers, showRotation, showFunPoll, perfectPlanMembers, showPerfectPlan, showAffinity,
                        showPersonalityFull, showPredictive, showBandWeather, showPay, showBandMood, organismBandId, organismBandName,
                        showOrganism, showPersonality, showTranslator, showVoice, showNfcTag, showDjMode, showBandHub, showSouvenirs,
                    )
                    // Rows are keyed by band id, so each row keeps its own state when bands move.
                    items(ui.size, key = { ui[it].id }) { lignes(this, it) }
                }
                // Contacts use the carnet state created above.
                PotesSection.CONTACTS -> contactsDuCarnet(carnet)
                else -> {
                    item {
                        Row {
                            TextButton(onClick = { messageRapide.value = true }, modifier = Modifier.padding(horizontal = 12.dp).testTag("PotesScreen.btn.messageRapide")) {
                                Text("⚡ " + stringResource(R.string.potes_message_rapide))
                            }
                            TextButton(onClick = { composer.value = true }, modifier = Modifier.testTag("PotesScreen.btn.composer")) {
                                Text("✉️ " + stringResource(R.string.panneau_bande_ecrire))
                            }
                        }
                    }
                    item {
                        Row {
                            TextButton(onClick = { sondageRapide.value = true }, modifier = Modifier.padding(horizontal = 12.dp).testTag("PotesScreen.btn.sondageRapide")) {
                                Text("🗳️ " + stringResource(R.string.potes_sondage_rapide))
                            }
                            TextButton(onClick = { conversations.value = true }, modifier = Modifier.testTag("PotesScreen.btn.conversations")) {
                                Text("💬 " + stringResource(R.string.potes_conversations))
                            }
                        }
                    }
                    item { TGZInsightsSection() }
                    // Built on each composition of the list; the summary button and the inbox rows
                    // use this same list.
                    val entrees = inbox.map { it.enInboxUI() }
                    // Résumé IA des actus et idée de sortie, en toast (sur le fil principal).
                    item {
                        val ctx = LocalContext.current
                        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabled when there are no entries to summarize.
                            TextButton(onClick = { scope.launch(Dispatchers.Main) { summarizeInboxToast(entrees, ctx) } }, enabled = entrees.isNotEmpty(),
                                modifier = Modifier.testTag("PotesScreen.btn.resumer")) { Text("✨ " + stringResource(R.string.potes_resumer_actus)) }
                            TextButton(onClick = { scope.launch(Dispatchers.Main) { showSortieSuggestion(ctx) } },
                                modifier = Modifier.testTag("PotesScreen.btn.sortie")) { Text("💡 " + stringResource(R.string.potes_idee_sortie)) }
                        }
                    }
                    // L'issue d'une réponse donnée dans l'inbox, une fois, au-dessus de ses entrées.
                    item { InvitationReponseBandeau("inbox", Modifier.padding(horizontal = 16.dp)) }
                    // Inbox rows are keyed by entry id, and the delete callback passes its
                    // argument to vm.effacerEntree.
                    items(entrees.size, key = { entrees[it].id },
                        itemContent = InboxItemContent8(entrees) { vm.effacerEntree(it) } as @Composable LazyItemScope.(Int) -> Unit)
                    // Poll keys get a poll. prefix so they never equal an inbox entry key in the
                    // same list. A vote runs voteOnPoll in the screen's scope.
                    items(polls.size, key = { "poll." + polls[it].id },
                        itemContent = QuickPollVoteItemContent4(polls) { poll, option ->
                            scope.launch { voteOnPoll(poll, option) }
                        } as @Composable LazyItemScope.(Int) -> Unit)
                    // Mon réseau : coups de cœur, bandes, messages, activité et défis.
                    item {
                        TextButton(onClick = { hubSocial.value = true }, modifier = Modifier.padding(horizontal = 12.dp).testTag("PotesScreen.btn.hubSocial")) {
                            Text("🌐 " + stringResource(R.string.potes_mon_reseau))
                        }
                    }
                    // Suggestions du moment, centres d'intérêt et leurs actus.
                    item {
                        // create-band opens the new band sheet and create-cdc switches section.
                        // orchestrator calls the help opener when one is set and does nothing
                        // otherwise. Any other action posts the profile deep link.
                        ActusInterets { action ->
                            when (action) {
                                "create-band" -> nouvelleBande.value = true
                                "create-cdc" -> section.value = PotesSection.CDC
                                "orchestrator" -> TooltipState.ouvrirAide?.invoke()
                                // Profil à compléter et défis : tous deux dans le profil.
                                else -> MainActivity.lienDemande.value = DeepLink.Profile
                            }
                        }
                    }
                }
            }
        }
    }

    // Feuilles ouvertes par un drapeau ou une demande d'ouverture.
    lienDeBandeId.value?.let { id ->
        ui.firstOrNull { it.id == id }?.let { LienBandeSheet(it) { lienDeBandeId.value = null } }
    }
    // The dialog gets the band name, or null when the band is not in the list.
    inviterDansBandeId.value?.let { id ->
        SelecteurDestinatairesDialogue(ContexteInvitation.Bande(id), stringResource(R.string.bande_menu_inviter),
            { inviterDansBandeId.value = null }, ui.firstOrNull { it.id == id }?.name)
    }
    if (showPropositions.value) ListePropositionsBandesScreen { showPropositions.value = false }
    // As with the link sheet, nothing shows while the band is missing, but the id stays set.
    invitationsDeBandeId.value?.let { id ->
        ui.firstOrNull { it.id == id }?.let { InvitationsEnAttenteSheet(it) { invitationsDeBandeId.value = null } }
    }
    // If the requested band is not in the list, the request is dropped. Each panel action closes
    // the panel before opening its next screen.
    panneauDe.value?.let { id ->
        ui.firstOrNull { it.id == id }?.let { b ->
            PanneauBande(
                b.enPanneau(), moi = FirebaseAuth.getInstance().currentUser?.uid,
                onEcrire = { uid -> panneauDe.value = null; OuverturesDemandees.ouvrirConversation(MessageContext.Dm(uid)) },
                onRenommer = { panneauDe.value = null; renommer.value = bandes.firstOrNull { it.id == id } },
                onInviter = { panneauDe.value = null; inviterDansBandeId.value = id },
                onDismiss = { panneauDe.value = null },
            )
        } ?: run { panneauDe.value = null }
    }
    // The poll sheet gets each band as an id and name pair.
    if (sondageRapide.value) CreateQuickPollSheet(bandes.map { it.id to it.name }) { sondageRapide.value = false }
    // Les membres de mes bandes, moi exclu, avec leur nom connu : les potes du message rapide et des conversations.
    val potesDeMesBandes = {
        val moi = FirebaseAuth.getInstance().currentUser?.uid
        bandes.flatMap { it.memberUIDs }.distinct().filter { it != moi }.map { it to (ProfilsPublics.nomEnCache(it) ?: "Pote") }
    }
    // Recipients are the band members other than me, named from the profile cache or Pote,
    // followed by every band with its member count.
    if (messageRapide.value) {
        QuickMessageScreen(
            potesDeMesBandes().map { (uid, nom) -> QuickMessageDest.Contact(uid, nom) } +
                bandes.map { QuickMessageDest.Band(it.id, it.name, it.memberUIDs.size) },
        ) { messageRapide.value = false }
    }
    // Conversations directes et de groupe avec les membres de mes bandes.
    if (conversations.value) {
        // Conversations get the same members, computed again each time the screen is shown.
        ConversationsScreen(potesDeMesBandes().map { (uid, nom) -> ContactSummary(uid, nom) }) { conversations.value = false }
    }
    // Composer : les contacts du carnet (lu quand la section Contacts en a la permission) et mes bandes.
    if (composer.value) {
        // Without contacts permission the contact list is empty, so only bands are offered.
        MessageComposerWizard(
            carnet.lignes.value.map { (c, _) -> ContactSummary(c.id, c.fullName, c.phones, c.emails) },
            bandes.map { BandSummary(it.id, it.name, it.emoji, it.memberUIDs.size) },
        ) { composer.value = false }
    }
    // Événement express : un titre (le nom de la bande par défaut), date à fixer, enregistré pour la bande.
    expressBande.value?.let { b ->
        val ctx = LocalContext.current
        // Remembered per band id, so opening the dialog for another band starts again from that
        // band's name.
        val titre = remember(b.id) { mutableStateOf(b.name) }
        // A blank title falls back to the band name. Saving is left to saveExpressEvent, which
        // also receives expressBande, while cancel and outside taps clear it.
        AlertDialog(
            onDismissRequest = { expressBande.value = null },
            title = { Text(stringResource(R.string.bande_menu_apporter_evenement)) },
            text = { OutlinedTextField(titre.value, { titre.value = it }, singleLine = true, modifier = Modifier.testTag("PotesScreen.express.titre")) },
            confirmButton = {
                TextButton(onClick = {
                    val draft = PlanDraft(title = titre.value.ifBlank { b.name }, bandeID = b.id, dateIsTBD = true)
                    scope.launch { saveExpressEvent(draft, b, ctx, expressBande) }
                }, modifier = Modifier.testTag("PotesScreen.express.ok")) { Text(stringResource(R.string.action_ok)) }
            },
            dismissButton = { TextButton(onClick = { expressBande.value = null }) { Text(stringResource(R.string.action_annuler)) } },
        )
    }
    if (nouvelleBande.value) {
        // Sheet for a new band; the form closes it through onDismiss.
        ModalBottomSheet(onDismissRequest = { nouvelleBande.value = false }) {
            BandFormSheet(isEditing = false, onDismiss = { nouvelleBande.value = false })
        }
    }
    renommer.value?.let { f ->
        ModalBottomSheet(onDismissRequest = { renommer.value = null }) {
            // Editing reuses the form with the stored Firestore fields and closes on save or
            // dismiss.
            BandFormSheet(BandFormData(f.id, f.name, f.emoji, f.colorHex, f.description, f.isFavorite), isEditing = true,
                onDismiss = { renommer.value = null }, onSaved = { renommer.value = null })
        }
    }
}
