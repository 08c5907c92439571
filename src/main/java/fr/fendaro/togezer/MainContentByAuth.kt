/*
 * Picks the top-level screen from the auth session and builds the connected app around a
 * navigation host. Overlays are driven either by local flags or by shared stores such as
 * OuverturesDemandees and MainActivity.lienDemande. Each store value opens a full-screen dialog,
 * and closing the dialog calls the store back to clear the request. Effects keyed on the
 * connection start account-only services, arbitrate between the welcome tour and the TGZ
 * assistant, and turn posted deep links into navigation or dialogs.
 */
package fr.fendaro.togezer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import fr.fendaro.togezer.features.happening.Happening
import fr.fendaro.togezer.features.happening.HappeningDetail
import fr.fendaro.togezer.features.happening.HappeningStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import android.content.Context
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import fr.fendaro.togezer.features.extra.WidgetDataWriter
import fr.fendaro.togezer.data.ProgressiveEnrichment
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.auth.AuthMode
import fr.fendaro.togezer.auth.AuthScreen
import fr.fendaro.togezer.auth.AuthSession
import fr.fendaro.togezer.data.bandes.PropositionsBandeStore
import fr.fendaro.togezer.data.bandes.RejoindreBandeParLien
import fr.fendaro.togezer.data.invite.InvitationParLien
import fr.fendaro.togezer.data.potes.InboxEnDirect
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.data.user.UserViewModel
import fr.fendaro.togezer.features.config.DeepLink
import fr.fendaro.togezer.features.agent.AgentHubScreen
import fr.fendaro.togezer.features.orchestrator.OrchestrateurDeLaBarre
import fr.fendaro.togezer.features.serendipity.SerendipityPingManager
import fr.fendaro.togezer.features.serendipity.SerendipityPingWorker
import fr.fendaro.togezer.features.serendipity.SerendipityReveal
import fr.fendaro.togezer.features.serendipity.SerendipityRevealScreen
import fr.fendaro.togezer.features.voice.VoiceNoteScreen
import fr.fendaro.togezer.features.location.LocationManager
import fr.fendaro.togezer.features.plans.ReglesApparition
import fr.fendaro.togezer.features.plans.SmartPlanScreen
import fr.fendaro.togezer.features.plans.TGZAssistantOverlay
import fr.fendaro.togezer.features.plans.aucuneProposition
import fr.fendaro.togezer.features.plans.generateSuggestions
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.features.detail.EventDetailScreen
import fr.fendaro.togezer.features.detail.TripDetailScreen
import fr.fendaro.togezer.features.cdc.CDCFeedScreen
import fr.fendaro.togezer.features.cdc.CDCService
import fr.fendaro.togezer.features.cdc.CoupDeCoeurDetailScreen
import fr.fendaro.togezer.features.pulse.PulseFeedScreen
import fr.fendaro.togezer.features.invite.BandeauInvitationParLien
import fr.fendaro.togezer.features.invite.ChampInvitationInstallation
import fr.fendaro.togezer.features.invite.ReferralScreen
import fr.fendaro.togezer.features.social.CarteLienBande
import fr.fendaro.togezer.features.tchatgz.TchatGZScreen
import fr.fendaro.togezer.i18n.DeclarationLangue
import fr.fendaro.togezer.features.community.CommunityManager
import fr.fendaro.togezer.features.tier.TierManager
import fr.fendaro.togezer.features.freemium.BandeauFinPremium
import fr.fendaro.togezer.features.freemium.PointsToast
import fr.fendaro.togezer.features.guidance.GuidanceOverlay
import fr.fendaro.togezer.ui.components.Coins
import fr.fendaro.togezer.ui.components.LocalCoins
import fr.fendaro.togezer.push.PushNotificationManager
import fr.fendaro.togezer.data.invite.DemandeInvitationInstallation
import fr.fendaro.togezer.features.potes.InvitationsSheet
import fr.fendaro.togezer.features.potes.PotesScreen
import fr.fendaro.togezer.features.profile.ProfileScreen
import fr.fendaro.togezer.ui.components.GuestGateReason
import fr.fendaro.togezer.ui.components.GuestGateHost
import fr.fendaro.togezer.ui.components.SharedTopBar
import fr.fendaro.togezer.ui.components.Coin
import fr.fendaro.togezer.ui.components.dansLeCoin
import fr.fendaro.togezer.ui.components.TogezerTopBar
import fr.fendaro.togezer.ui.components.rememberGuestGate
import fr.fendaro.togezer.ui.components.LocalGuestGate
import androidx.compose.runtime.CompositionLocalProvider
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.LibelleBarreInactif
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.texteOngletActif
import fr.fendaro.togezer.ui.tooltip.TooltipState
import fr.fendaro.togezer.ui.tooltip.TooltipTourOverlay
import fr.fendaro.togezer.ui.tooltip.TourScreen
import fr.fendaro.togezer.ui.tooltip.helpTooltip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import kotlinx.coroutines.tasks.await

/**
 * Order of the bottom bar; taillesLibellesOnglets returns its sizes in this same order, indexed by
 * position.
 */
private val ONGLETS = listOf(Tab.Plans, Tab.Potes, Tab.Spots)

/** Ce que l'app montre selon la session : attente, connexion, ou l'app connectée (compte ou invité). */
@Composable
fun MainContentByAuth(session: AuthSession) {
    // Un invité qui demande un compte garde son app dessous : l'action qu'il y voulait est rejouée une fois inscrit.
    val inscriptionInvite = session == AuthSession.Unauthenticated && AuthManager.inscriptionDemandee
    // Loading shows a spinner. An unauthenticated user who did not come from the guest app gets
    // the invitation field or the login screen. Guests, accounts and guests in the middle of
    // signing up all get the app.
    when {
        session == AuthSession.Loading -> Box(Modifier.fillMaxSize().background(BackgroundDark), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = TogezerMint)
        }
        session == AuthSession.Unauthenticated && !inscriptionInvite -> {
            val context = LocalContext.current
            // Au premier lancement sans session, on propose d'abord de coller une invitation reçue.
            var demander by remember { mutableStateOf(DemandeInvitationInstallation.doitDemander(context, session)) }
            // remember evaluates doitDemander only once. Finishing the invitation field sets
            // demander to false, which switches this branch to the login screen.
            if (demander) ChampInvitationInstallation(onTermine = { demander = false }) else AuthScreen(AuthMode.Login)
        }
        else -> {
            // The app is built with connecte false both for guests and for a guest who is signing
            // up, so account-only effects wait until the session is Authenticated.
            AppConnectee(connecte = session is AuthSession.Authenticated)
            // Dismissing the signup dialog calls continueAsGuest, which sets the session back to
            // Guest and clears inscriptionDemandee, so this dialog disappears.
            if (inscriptionInvite) Dialog(onDismissRequest = AuthManager::continueAsGuest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                AuthScreen(AuthMode.Onboarding)
            }
        }
    }
}

/**
 * The connected app: top bar, bottom tabs, a NavHost for the three tabs, the floating buttons and
 * every overlay dialog. connecte is false for guests, which keeps the account-only startup work
 * from running.
 */
@Composable
private fun AppConnectee(connecte: Boolean) {
    val nav = rememberNavController()
    // Before the back stack has an entry, the route defaults to Plans, the start destination, so
    // the tab highlight and the tour screen are always defined.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route ?: Tab.Plans.route
    // Profile, points and unread count are collected from shared flows; any change to them
    // recomposes the top bar.
    val userVm: UserViewModel = viewModel()
    val profil by userVm.profile.collectAsState()
    val points by userVm.points.collectAsState()
    val nonLues by InboxEnDirect.nonLues.collectAsState()
    // Local flags for the shop sheet, the help assistant, the profile dialog, the link dialog and
    // the smart-plan dialog; each one set to true shows its overlay below.
    var boutique by remember { mutableStateOf(false) }
    var assistant by remember { mutableStateOf(false) }
    var ecranProfil by remember { mutableStateOf(false) }
    var lienOuvert by remember { mutableStateOf<DeepLink?>(null) }
    var baguette by remember { mutableStateOf(false) }
    val position by LocationManager.shared.location.collectAsState()
    val guestGate = rememberGuestGate()
    // Les flottants des coins (pastille de guidage, boutons flottants des onglets) se décalent les uns des autres.
    val coins = remember { Coins() }
    val context = LocalContext.current
    // Le widget d'écran d'accueil suit les points.
    LaunchedEffect(points) { WidgetDataWriter.updatePoints(context, points.totalPoints, points.niveau) }
    // Reassigned on every recomposition, so the shared tooltip state always opens this
    // composition's assistant.
    TooltipState.ouvrirAide = { assistant = true }
    val ouvrirProfil: () -> Unit = { ecranProfil = true }

    // Une fois connecté : jeton push, langue déclarée, invitation ou bande reçue par lien en attente.
    LaunchedEffect(connecte) {
        // Keyed on connecte: a guest who signs up recomposes with true and runs this block at that
        // point. Returning early on false skips everything for guests.
        if (!connecte) return@LaunchedEffect
        InvitationParLien.traiterSiPossible(context)
        RejoindreBandeParLien.relireSiEnAttente(context)
        PropositionsBandeStore.charger()
        PushNotificationManager.registerToken()
        DeclarationLangue.declarerSiChange()
        TierManager.shared.init()
        CommunityManager.loadIfNeeded(context)
        // Ancienneté et séances, pour les suggestions des Actus et de la bande après un événement.
        ProgressiveEnrichment.trackSignup(context)
        ProgressiveEnrichment.trackSession(context)
        ProgressiveEnrichment.resetSessionFlags(context)
        // La sérendipité reprend pour les bandes où elle était activée.
        SerendipityPingWorker.restoreAll(context)
        SerendipityPingManager.resumeIfEnabled(context)
    }

    // À l'apparition : la visite d'abord ; ensuite le majordome TGZ quand une proposition de bande ou un message non lu est neuf.
    val propositions by PropositionsBandeStore.propositions.collectAsState()
    val messages by InboxEnDirect.messages.collectAsState()
    var majordome by remember { mutableStateOf(false) }
    // Read only once per composition: this is the welcome tour's seen flag as it stood when the
    // app appeared, even after the tour below sets it.
    val visiteVue = remember { context.getSharedPreferences("togezer", Context.MODE_PRIVATE).getBoolean("visite_accueil_vue", false) }
    // Reruns whenever proposals or messages change, until ReglesApparition.arbitrageFait is set.
    // That flag lives outside the composition, so once it is set the choice is not made again.
    LaunchedEffect(propositions, messages) {
        if (ReglesApparition.arbitrageFait) return@LaunchedEffect
        val prefs = context.getSharedPreferences("togezer", Context.MODE_PRIVATE)
        // The signature is built only from proposal keys and the ids of unread messages; read
        // messages do not count.
        val actuelle = ReglesApparition.signature(propositions.map { it.cle }, messages.filter { !it.read }.map { it.id })
        // choisir receives the tour-seen flag, the current signature and the last signature that
        // was stored when TGZ was shown.
        val choix = ReglesApparition.choisir(visiteVue, actuelle, prefs.getStringSet("tgz_signature_montree", emptySet())!!)
        // AUCUNE leaves arbitration open, so a later change to proposals or messages can still
        // lead to a choice.
        if (choix == ReglesApparition.Apparition.AUCUNE) return@LaunchedEffect
        ReglesApparition.arbitrageFait = true
        // Only the TGZ choice stores the signature and opens the assistant; any other choice that
        // is not AUCUNE just closes arbitration.
        if (choix == ReglesApparition.Apparition.TGZ) {
            prefs.edit().putStringSet("tgz_signature_montree", actuelle).apply()
            majordome = true
        }
    }

    // La visite d'accueil, une seule fois : dès que la barre, les onglets et les boutons flottants sont posés.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("togezer", Context.MODE_PRIVATE)
        if (prefs.getBoolean("visite_accueil_vue", false)) return@LaunchedEffect
        // Suspends until an anchor under the key fab_chat is registered, so the tour never starts
        // before its targets exist.
        snapshotFlow { TooltipState.anchors.containsKey("fab_chat") }.first { it }
        TooltipState.startTour(TourScreen.WELCOME)
        // The seen flag is written only after the tour starts, so a composition that ends before
        // the anchor appears tries again next time.
        prefs.edit().putBoolean("visite_accueil_vue", true).apply()
    }

    // Collects posted links for the life of the composition. Each handled value is reset to null,
    // so the same link is not acted on twice.
    LaunchedEffect(Unit) {
        MainActivity.lienDemande.collect { lien ->
            when (lien) {
                DeepLink.Potes -> nav.navigate(Tab.Potes.route) { launchSingleTop = true }
                // Profile links go through the guest gate instead of opening directly.
                DeepLink.Profile -> guestGate.require(GuestGateReason.Generic, ouvrirProfil)
                is DeepLink.Trip, is DeepLink.CDC, is DeepLink.Pulse, is DeepLink.Happening, DeepLink.Referral -> lienOuvert = lien
                DeepLink.Voice, is DeepLink.AgentCheckpoint, is DeepLink.AgentRespond, is DeepLink.Concierge -> lienOuvert = lien
                // L'événement express part du menu d'une bande, dans l'onglet Potes.
                DeepLink.Express -> nav.navigate(Tab.Potes.route) { launchSingleTop = true }
                // null is the cleared state; returning here avoids writing null a second time.
                null -> return@collect
                // Negotiation : pas encore d'écran dans l'app.
                else -> Unit
            }
            // Also runs for unmatched links, so a link without a screen is dropped rather than
            // kept.
            MainActivity.lienDemande.value = null
        }
    }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TogezerTopBar(
                inboxCount = nonLues,
                pointsCount = points.totalPoints,
                avatarInitial = profil?.firstName?.firstOrNull()?.uppercase() ?: "G",
                avatarUrl = profil?.photoURL?.takeIf { it.isNotBlank() },
                tourScreen = when (route) {
                    // The tour offered from the top bar follows the current tab, and falls back to
                    // Plans for any other route.
                    Tab.Potes.route -> TourScreen.POTES
                    Tab.Spots.route -> TourScreen.SPOTS
                    else -> TourScreen.PLANS
                },
                onInbox = { OuverturesDemandees.ouvrirInvitations() },
                onShop = { boutique = true },
                // Les points se dépensent dans la boutique ; le logo ramène à l'accueil.
                onPoints = { boutique = true },
                onLogo = { nav.navigate(Tab.Plans.route) { popUpTo(Tab.Plans.route); launchSingleTop = true } },
                onAssistant = { assistant = true },
                onProfile = { guestGate.require(GuestGateReason.Generic, ouvrirProfil) },
                orchestrateur = { OrchestrateurDeLaBarre() },
            )
        },
        bottomBar = {
            NavigationBar(containerColor = SurfaceDark) {
                // Sizes are computed inside the bar's composition, so they follow the current font
                // scale and screen width.
                val tailles = taillesLibellesOnglets(ONGLETS)
                ONGLETS.forEachIndexed { i, tab ->
                    val actif = route == tab.route
                    NavigationBarItem(
                        selected = actif,
                        onClick = {
                            nav.navigate(tab.route) {
                                // Switching tabs pops back to Plans, saving the state of the tab
                                // being left and restoring that of the target. Each tab thus keeps
                                // its own stack, and the back stack never grows beyond Plans plus
                                // one tab.
                                popUpTo(Tab.Plans.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label, fontSize = tailles[i], maxLines = 1) },
                        modifier = Modifier.helpTooltip("tab_${tab.route}"),
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = tab.color,
                            selectedTextColor = texteOngletActif(tab.color),
                            unselectedIconColor = LibelleBarreInactif,
                            unselectedTextColor = LibelleBarreInactif,
                            indicatorColor = tab.color.copy(alpha = 0.15f),
                        ),
                    )
                }
            }
        },
    ) { marges ->
        // Le contenu laisse en bas la place des flottants posés au centre (boutons flottants, pastille de guidage).
        Column(Modifier.padding(marges).padding(bottom = coins.degagementBas())) {
            // The three banners stack above the tab content, and each one receives connecte.
            BandeauInvitationParLien(connecte)
            CarteLienBande(connecte)
            BandeauFinPremium()
            // Tab screens reach the guest gate and the corner layout through composition locals
            // rather than through parameters.
            CompositionLocalProvider(LocalGuestGate provides guestGate, LocalCoins provides coins) {
                // startDestination must be one of the routes registered below. Plans is also the
                // route assumed before the back stack has an entry.
                NavHost(nav, startDestination = Tab.Plans.route) {
                    composable(Tab.Plans.route, content = ComposableSingletonsMainActivityKt.plansTabContent)
                    composable(Tab.Potes.route) { PotesScreen() }
                    composable(Tab.Spots.route, content = ComposableSingletonsMainActivityKt.spotsTabContent)
                }
            }
        }
        // Le guidage vers un événement : le HUD complet dans l'onglet Spot, une pastille ailleurs.
        CompositionLocalProvider(LocalCoins provides coins) {
            // Les 4 boutons flottants au-dessus des onglets : baguette, micro, pulse, tchat ; la météo là où l'on est.
            // Ils flottent en bas au centre, au-dessus des onglets ; la pastille de guidage se pose au-dessus d'eux.
            Box(Modifier.fillMaxSize()) {
                // Mic and pulse post to lienDemande, so they open through the same path as
                // external links. The map uses fixed coordinates while no position is known.
                SharedTopBar(
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .dansLeCoin(Coin.BasCentre, "boutons_flottants", rang = 1, origine = marges.calculateBottomPadding()),
                    onMagicWand = { baguette = true },
                    onMic = { MainActivity.lienDemande.value = DeepLink.Voice },
                    onPulse = { MainActivity.lienDemande.value = DeepLink.Pulse("") },
                    onChat = { OuverturesDemandees.ouvrirConversation(MessageContext.None) },
                    mapLat = position?.latitude ?: 48.8566,
                    mapLon = position?.longitude ?: 2.3522,
                )
            }
            // Receives the route, a callback that switches to Spots, and the bottom bar height so
            // it can sit above the bar.
            GuidanceOverlay(route, { nav.navigate(Tab.Spots.route) { launchSingleTop = true } }, marges.calculateBottomPadding())
        }
        PointsToast()
    }

    // Each overlay below closes by resetting its own flag or by calling its store back.
    if (boutique) {
        ModalBottomSheet(onDismissRequest = { boutique = false }, containerColor = BackgroundDark) {
            ComposableSingletonsMainActivityKt.shopContent()
        }
    }
    // SmartPlanScreen closes itself through its lambda, which clears baguette.
    if (baguette) {
        Dialog(onDismissRequest = { baguette = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            SmartPlanScreen { baguette = false }
        }
    }
    // Also opened from tooltips, through the TooltipState.ouvrirAide hook set above.
    if (assistant) {
        Dialog(onDismissRequest = { assistant = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            HelpAssistantScreen(onBack = { assistant = false })
        }
    }
    // A start step closes the profile before navigating; only the step with id event goes to
    // Plans.
    if (ecranProfil) {
        Dialog(onDismissRequest = { ecranProfil = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Une étape de la liste de démarrage mène à l'onglet où elle se fait : Plans pour l'événement, Potes sinon.
            ProfileScreen(onDismiss = { ecranProfil = false }, onEtape = { etape ->
                ecranProfil = false
                nav.navigate((if (etape.id == "event") Tab.Plans else Tab.Potes).route) { launchSingleTop = true }
            })
        }
    }
    // Invitation visibility is held in OuverturesDemandees, so intents, the top bar and the
    // assistant can all open it. invitationsOuvertes clears it, both on dismiss and when moving to
    // Potes.
    if (OuverturesDemandees.invitations.collectAsState().value) {
        Dialog(onDismissRequest = { OuverturesDemandees.invitationsOuvertes() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            InvitationsSheet(onDismiss = { OuverturesDemandees.invitationsOuvertes() }, onVoirActus = {
                OuverturesDemandees.invitationsOuvertes(); nav.navigate(Tab.Potes.route) { launchSingleTop = true }
            })
        }
    }
    // Une bande demandée (rejointe par lien) s'ouvre dans l'onglet Potes, qui la reprend.
    val bandeDemandee = OuverturesDemandees.bande.collectAsState().value
    // Skips navigation when Potes is already the current destination.
    LaunchedEffect(bandeDemandee) { if (bandeDemandee != null && nav.currentDestination?.route != Tab.Potes.route) nav.navigate(Tab.Potes.route) { launchSingleTop = true } }
    // Un événement demandé (carte d'un plan, notification, lien) s'ouvre en plein écran ; le fermer oublie la demande.
    OuverturesDemandees.evenement.collectAsState().value?.let { id ->
        Dialog(onDismissRequest = { OuverturesDemandees.evenementFerme() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Closing clears the stored id, and that removes the dialog.
            EventDetailScreen(id, onDismiss = { OuverturesDemandees.evenementFerme() })
        }
    }
    // Une conversation demandée (notification, bulle, panneau de bande) ouvre le tchat sur elle.
    OuverturesDemandees.conversation.collectAsState().value?.let { contexte ->
        Dialog(onDismissRequest = { OuverturesDemandees.conversationFermee() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            TchatGZScreen(contexte, onDismiss = { OuverturesDemandees.conversationFermee() })
        }
    }
    // Un voyage, un coup de cœur ou le fil des pulses demandé par un lien ou une notification.
    lienOuvert?.let { lien ->
        Dialog(onDismissRequest = { lienOuvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Trip, CDC and Happening links first check that their target exists. Among the values
            // lienOuvert can hold, the else branch is reached only by Pulse.
            when (lien) {
                is DeepLink.Trip -> VireeDuLien(lien.id) { lienOuvert = null }
                is DeepLink.CDC -> CoupDeCoeurDuLien(lien.id) { lienOuvert = null }
                is DeepLink.Happening -> HappeningDuLien(lien.id) { lienOuvert = null }
                DeepLink.Referral -> ReferralScreen { lienOuvert = null }
                DeepLink.Voice -> VoiceNoteScreen { lienOuvert = null }
                is DeepLink.AgentCheckpoint, is DeepLink.AgentRespond, is DeepLink.Concierge -> AgentHubScreen(lien) { lienOuvert = null }
                else -> PulseFeedScreen(onDismiss = { lienOuvert = null })
            }
        }
    }
    // Une sérendipité signalée par le serveur : qui est tout près.
    SerendipityReveal.amis.collectAsState().value.takeIf { it.isNotEmpty() }?.let { amis ->
        Dialog(onDismissRequest = { SerendipityReveal.vue() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The dialog exists only while the list is non-empty; calling SerendipityReveal.vue on
            // either close path is what removes it.
            SerendipityRevealScreen(amis) { SerendipityReveal.vue() }
        }
    }
    GuestGateHost(guestGate)
    TooltipTourOverlay()
    // Any action first hides the assistant; an unrecognised action string only hides it.
    if (majordome) {
        // La barre ne compte ni événements, ni bandes, ni lieux : le majordome ne vient qu'après la visite, hors parcours de nouveau venu.
        TGZAssistantOverlay(
            suggestions = generateSuggestions(eventsCount = 1, bandsCount = 1, placesCount = 1, unreadMessages = nonLues, propositionsBandes = propositions.size),
            onAction = { action ->
                majordome = false
                when (action) {
                    "open-propositions-bandes" -> nav.navigate(Tab.Potes.route) { launchSingleTop = true }
                    "read-messages", "open-invitations" -> OuverturesDemandees.ouvrirInvitations()
                    "create-pulse" -> MainActivity.lienDemande.value = DeepLink.Pulse("")
                    "create-event" -> baguette = true
                    "guided-tour" -> TooltipState.startTour(TourScreen.WELCOME)
                }
            },
            onDismiss = { majordome = false },
            aucuneProposition = aucuneProposition(propositions.size),
        )
    }
}

/** Le happening d'un lien (le QR de son tirage Instax), ouvert sur son détail ; introuvable, il le dit. */
@Composable
private fun HappeningDuLien(id: String, onDismiss: () -> Unit) {
    // produceState reloads when id changes. The value is null while loading and then a Result, so
    // a failed load shows the not-found screen just like a missing happening.
    val happening by produceState<Result<Happening?>?>(null, id) { value = runCatching { HappeningStore.load(id) } }
    happening?.let { r -> r.getOrNull()?.let { HappeningDetail(it, onDismiss) } ?: Introuvable(R.string.happening_introuvable, onDismiss) }
}

/** La virée d'un lien, ouverte sur son détail ; introuvable, elle le dit. */
@Composable
private fun VireeDuLien(id: String, onDismiss: () -> Unit) {
    val existe by produceState<Boolean?>(null, id) {
        // Any read error counts as not existing, so a network failure also shows the not-found
        // text. While the check runs, the value stays null and nothing is drawn.
        value = runCatching { FirebaseFirestore.getInstance().collection("trips").document(id).get().await().exists() }.getOrDefault(false)
    }
    when (existe) { true -> TripDetailScreen(id, onDismiss); false -> Introuvable(R.string.trip_introuvable, onDismiss); null -> Unit }
}

/** Ce qu'un lien nomme n'existe pas : le dire, comme le détail d'un événement introuvable. */
@Composable
private fun Introuvable(texte: Int, onDismiss: () -> Unit) = Column(Modifier.fillMaxSize().background(BackgroundDark)) {
    IconButton(onClick = onDismiss, modifier = Modifier.padding(8.dp)) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnBackground) }
    Text(stringResource(texte), color = OnSurfaceMuted, modifier = Modifier.padding(24.dp))
}

/** Le coup de cœur d'un lien, cherché dans le fil ; absent du fil, le fil lui-même. */
@Composable
private fun CoupDeCoeurDuLien(id: String, onDismiss: () -> Unit) {
    // remember keeps one feed flow for the life of the dialog. Collection starts from null, which
    // is kept distinct from an empty feed.
    val fil by remember { CDCService.feedFlow() }.collectAsState(initial = null)
    val cdc = fil?.firstOrNull { it.id == id }
    // While the feed is null, nothing shows. Once loaded, a missing id falls back to the whole
    // feed; for example, a removed card opens CDCFeedScreen.
    if (cdc != null) CoupDeCoeurDetailScreen(cdc, onDismiss) else if (fil != null) CDCFeedScreen()
}
