/*
 * Builds the profile screen: a header, shortcut buttons, an onboarding checklist, then two tabs
 * for editing identity and account settings, where each shortcut raises a full-screen dialog.
 * ProfileScreen holds one boolean per dialog and flips it from its own buttons or from callbacks
 * it hands to Identite and Reglages. The dialogs are drawn after the scrolling column so they sit
 * on top of it. Two effects keyed on the user's uid run once the profile arrives: one syncs
 * onboarding steps from existing bands, events and polls, and the other fetches the creator badge
 * when its flag is on. Identite and Reglages call repositories and services through their own
 * coroutine scopes, and the small helpers Champ, Bouton and Confirmation give every field, button
 * and confirm dialog the same look.
 */
package fr.fendaro.togezer.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.user.UserProfile
import fr.fendaro.togezer.data.user.UserRepository
import fr.fendaro.togezer.data.user.UserViewModel
import fr.fendaro.togezer.features.freemium.NiveauServeur
import fr.fendaro.togezer.features.onboarding.OnboardingChecklistView
import fr.fendaro.togezer.features.onboarding.OnboardingStep
import fr.fendaro.togezer.features.onboarding.OnboardingManager
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.features.debug.FeatureFlagsAdminScreen
import fr.fendaro.togezer.features.extra.PinLockManager
import fr.fendaro.togezer.data.events.EventsRepository
import fr.fendaro.togezer.data.potes.PotesRepository
import fr.fendaro.togezer.features.quickpoll.QuickPollService
import fr.fendaro.togezer.features.avatar.AvatarGeneratorScreen
import fr.fendaro.togezer.features.avatar.saveAvatar
import fr.fendaro.togezer.features.extra.AboutSheet
import fr.fendaro.togezer.features.extra.AvatarLibraryScreen
import fr.fendaro.togezer.features.extra.ExperienceLevelCard
import fr.fendaro.togezer.ui.tooltip.TooltipState
import fr.fendaro.togezer.ui.tooltip.TourScreen
import fr.fendaro.togezer.features.status.UserStatusSheet
import fr.fendaro.togezer.features.challenges.ChallengesScreen
import fr.fendaro.togezer.features.engagement.PastilleActuel
import fr.fendaro.togezer.features.freemium.AIQuotaScreen
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.features.gamification.CreatorBadgeChip
import fr.fendaro.togezer.features.gamification.CreatorBadgeInfo
import fr.fendaro.togezer.features.gamification.CreatorProgramScreen
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Mon profil : l'identité (prénom, nom, téléphone) et les réglages du compte, en deux onglets. */
@Composable
fun ProfileScreen(onDismiss: () -> Unit, onEtape: (OnboardingStep) -> Unit = { onDismiss() }) {
    val context = LocalContext.current
    val userVm: UserViewModel = viewModel()
    val profil by userVm.profile.collectAsState()
    val points by userVm.points.collectAsState()
    // The selected tab survives recomposition but not leaving composition, so the screen always
    // reopens on IDENTITY.
    var onglet by remember { mutableStateOf(EditTab.IDENTITY) }
    // One manager per entry into composition; the sync effect and the checklist view must share
    // this same instance so the view reads what the sync wrote.
    val onboarding = remember { OnboardingManager(context) }
    // Set to false only by the checklist's own dismiss callback and never set back here, so the
    // checklist stays hidden until the screen re-enters composition.
    var checklist by remember { mutableStateOf(true) }
    // La liste se coche aussi d'après ce que le compte a déjà : une bande, un événement organisé, un sondage lancé.
    var coches by remember { mutableStateOf(0) }
    // Keyed on uid, so it waits while the profile is null and runs again if another account signs
    // in. Each first() suspends until its flow emits once, and the three reads run one after
    // another before the sync.
    LaunchedEffect(profil?.uid) {
        val uid = profil?.uid ?: return@LaunchedEffect
        onboarding.syncWithApp(
            hasBand = PotesRepository().bandesFlow(uid).first().isNotEmpty(),
            hasEvent = EventsRepository().eventsFlow(uid).first().any { it.organizerFirebaseUID == uid },
            hasInvite = false,
            hasPoll = QuickPollService.pollsFlow().first().any { it.creatorUID == uid },
        )
        // Bumping the counter changes the key of the checklist below, which drops the checklist's
        // remembered state and rebuilds it so it shows the steps just synced.
        coches++
    }
    // Each of these booleans opens one full-screen dialog drawn after the main column; a button or
    // callback sets it true and that dialog's own dismiss sets it false.
    var badge by remember { mutableStateOf(false) }
    var flags by remember { mutableStateOf(false) }
    var passeport by remember { mutableStateOf(false) }
    var avatarIA by remember { mutableStateOf(false) }
    var bibliotheque by remember { mutableStateOf(false) }
    var aPropos by remember { mutableStateOf(false) }
    // Scope for the avatar save started from the library dialog; it is cancelled when this screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var famille by remember { mutableStateOf(false) }
    var statut by remember { mutableStateOf(false) }
    var defis by remember { mutableStateOf(false) }
    var quotaIA by remember { mutableStateOf(false) }
    var timeline by remember { mutableStateOf(false) }
    // Programme créateur (drapeau CREATOR_PROGRAM) : le badge se lit dans users/{uid}.badges.
    val programmeCreateur = FeatureFlags.isEnabled(context, FeatureFlags.Flag.CREATOR_PROGRAM)
    var badgeCreateur by remember { mutableStateOf<CreatorBadgeInfo?>(null) }
    var ecranCreateur by remember { mutableStateOf(false) }
    LaunchedEffect(profil?.uid, programmeCreateur) {
        val uid = profil?.uid ?: return@LaunchedEffect
        // Any Firestore or parsing failure becomes null, which hides the creator chip and button;
        // when the flag is off the effect assigns nothing.
        if (programmeCreateur) badgeCreateur = runCatching {
            CreatorBadgeInfo.fromUserData(FirebaseFirestore.getInstance().collection("users").document(uid).get().await().data.orEmpty())
        }.getOrNull()
    }

    Column(
        Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.profile_votre_profil), color = OnBackground, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnBackground) }
        }
        // Shown only once the profile has loaded, as the full name and the email joined by a
        // middle dot.
        profil?.let { Text("${it.fullName} · ${it.email}", color = OnSurfaceMuted) }
        // Buttons given actif = profil != null stay disabled until the profile loads; the AI quota
        // button has no such guard.
        Bouton(stringResource(R.string.profile_mon_statut), actif = profil != null) { statut = true }
        Bouton("🏆 " + stringResource(R.string.profile_defis_semaine), actif = profil != null) { defis = true }
        Bouton("🤖 " + stringResource(R.string.profile_quota_ia)) { quotaIA = true }
        Bouton("🕰️ " + stringResource(R.string.profile_ma_timeline), actif = profil != null) { timeline = true }
        // Any non-null badge info shows the programme button, while the chip appears only when
        // that info says isCreator.
        badgeCreateur?.let { b ->
            if (b.isCreator) CreatorBadgeChip()
            Bouton("🏆 " + stringResource(R.string.profile_programme_createur)) { ecranCreateur = true }
        }
        // key(coches) ties the checklist's identity to the sync counter, so each finished sync
        // rebuilds it.
        if (checklist) key(coches) { OnboardingChecklistView(onboarding, onStepTap = onEtape, onDismiss = { checklist = false }) }
        // selectedTabIndex is the enum ordinal and the tabs are emitted in entries order, so the
        // enum's declaration order is the on-screen tab order.
        TabRow(selectedTabIndex = onglet.ordinal, containerColor = BackgroundDark, contentColor = TogezerMint) {
            EditTab.entries.forEach { t -> Tab(onglet == t, { onglet = t }, text = { Text(t.label) }) }
        }
        when (onglet) {
            // Leaving this branch discards Identite's typed fields; coming back refills them from
            // the profile, so unsaved edits are lost on a tab switch.
            EditTab.IDENTITY -> { Identite(profil); Bouton("🎨 " + stringResource(R.string.avatargenerator_avatar_ia), actif = profil != null) { avatarIA = true }; Bouton("🎭 " + stringResource(R.string.profile_bibliotheque_avatars), actif = profil != null) { bibliotheque = true }; Bouton("🏠 " + stringResource(R.string.profile_ma_famille), actif = profil != null) { famille = true } }
            // points.niveau is the current level that Reglages marks in its level list; the
            // trailing lambda opens the ambassador badge dialog.
            EditTab.SETTINGS -> { ExperienceLevelCard(points); Reglages(onDismiss, points.niveau, onFlags = { flags = true }, onPasseport = { passeport = true }, onAPropos = { aPropos = true }) { badge = true } }
        }
    }
    if (statut) {
        // usePlatformDefaultWidth = false lets each sheet use the full screen width instead of the
        // platform's dialog width.
        Dialog(onDismissRequest = { statut = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            UserStatusSheet(onDismiss = { statut = false })
        }
    }
    if (defis) {
        Dialog(onDismissRequest = { defis = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            ChallengesScreen(onBack = { defis = false })
        }
    }
    // Needs both the open flag and loaded badge info; if the info becomes null, the dialog
    // disappears even while ecranCreateur is still true.
    badgeCreateur?.takeIf { ecranCreateur }?.let { b ->
        Dialog(onDismissRequest = { ecranCreateur = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            CreatorProgramScreen(b, onDismiss = { ecranCreateur = false })
        }
    }
    if (quotaIA) {
        Dialog(onDismissRequest = { quotaIA = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            AIQuotaScreen(onDismiss = { quotaIA = false })
        }
    }
    if (flags) {
        Dialog(onDismissRequest = { flags = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            FeatureFlagsAdminScreen(onDismiss = { flags = false })
        }
    }
    if (passeport) {
        Dialog(onDismissRequest = { passeport = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            fr.fendaro.togezer.features.passport.TogezerPassportScreen(onDismiss = { passeport = false })
        }
    }
    if (avatarIA) {
        Dialog(onDismissRequest = { avatarIA = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            AvatarGeneratorScreen(onDismiss = { avatarIA = false })
        }
    }
    if (bibliotheque) {
        Dialog(onDismissRequest = { bibliotheque = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // A picked URL goes to saveAvatar with this screen's scope, and the library closes
            // only through the lambda saveAvatar receives or through dismiss.
            AvatarLibraryScreen(onSelect = { url -> saveAvatar(scope, url, context) { bibliotheque = false } }, onDismiss = { bibliotheque = false })
        }
    }
    // La visite se joue sur l'accueil : le profil se ferme avant qu'elle démarre ; l'aide est l'assistant de la coque.
    if (aPropos) {
        Dialog(onDismissRequest = { aPropos = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // ouvrirAide may be null; the help tap then does nothing and the About sheet stays
            // open.
            AboutSheet(onDismiss = { aPropos = false }, onRefaireVisite = { onDismiss(); TooltipState.startTour(TourScreen.WELCOME) },
                onAide = { TooltipState.ouvrirAide?.invoke() })
        }
    }
    if (famille) {
        Dialog(onDismissRequest = { famille = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            fr.fendaro.togezer.features.extra.FamilyMembersScreen(onDismiss = { famille = false })
        }
    }
    // Timeline and badge dialogs need a uid. If a flag is set while the profile is still null (the
    // badge button is never disabled), the dialog appears as soon as the profile arrives.
    val uid = profil?.uid
    if (timeline && uid != null) {
        Dialog(onDismissRequest = { timeline = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            fr.fendaro.togezer.features.extra2.LifeTimelineScreen(uid, onDismiss = { timeline = false })
        }
    }
    if (badge && uid != null) {
        Dialog(onDismissRequest = { badge = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            AmbassadorBadgeScreen(uid, onDismiss = { badge = false })
        }
    }
}

/**
 * Identity form: local copies of first name, last name and phone are edited here and written back
 * together in one save.
 */
@Composable
private fun Identite(profil: UserProfile?) {
    val scope = rememberCoroutineScope()
    var prenom by remember { mutableStateOf("") }
    var nom by remember { mutableStateOf("") }
    var telephone by remember { mutableStateOf("") }
    var issue by remember { mutableStateOf<String?>(null) }
    // Keyed on uid, so the fields are filled when the profile first arrives, and later profile
    // emissions for the same user don't overwrite what is being typed.
    LaunchedEffect(profil?.uid) { profil?.let { prenom = it.firstName; nom = it.lastName; telephone = it.phone } }
    Champ(prenom, { prenom = it }, "Prénom")
    Champ(nom, { nom = it }, "Nom")
    Champ(telephone, { telephone = it }, "Téléphone")
    // Outcome of the last save; it stays null until the first save finishes.
    issue?.let { Text(it, color = OnSurfaceMuted) }
    Bouton(stringResource(R.string.save), actif = profil != null) {
        // Captures the profile at tap time; its current phone goes to saveIdentity as phoneAvant,
        // next to the new value.
        val p = profil ?: return@Bouton
        scope.launch {
            val r = UserRepository().saveIdentity(p.uid, prenom, nom, telephone, phoneAvant = p.phone)
            // Three outcomes: full success shows a check mark, and a failed identity write shows a
            // plain error. Otherwise the identity was saved but the phone was refused, and the
            // message from refusTelephone is shown.
            issue = when {
                r.ok -> "✓"
                !r.identiteOk -> "Profil non enregistré"
                else -> "Téléphone refusé : ${r.refusTelephone?.message}"
            }
        }
    }
}

/**
 * Settings tab. State is held as MutableState objects rather than delegated vars because
 * chargerNiveaux, Confirmation, revokeSessions and deleteAccount receive these objects and write
 * them directly.
 */
@Composable
private fun Reglages(onDismiss: () -> Unit, niveauActuel: Int, onFlags: () -> Unit, onPasseport: () -> Unit, onAPropos: () -> Unit, onBadge: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val niveaux = remember { mutableStateOf<List<NiveauServeur>>(emptyList()) }
    val showRevokeConfirm = remember { mutableStateOf(false) }
    val revocationEnCours = remember { mutableStateOf(false) }
    val erreurRevocation = remember { mutableStateOf<Int?>(null) }
    val confirmerSuppression = remember { mutableStateOf(false) }
    val suppressionEnCours = remember { mutableStateOf(false) }
    val erreurSuppression = remember { mutableStateOf<Int?>(null) }
    // Runs each time the settings tab enters composition, so switching tabs reloads the level
    // list.
    LaunchedEffect(Unit) { chargerNiveaux(niveaux) }

    // Only the first locale's language is checked: English gets English labels, and every other
    // language gets false.
    val anglais = context.resources.configuration.locales[0].language == "en"
    // The heading appears only once levels are loaded; an empty result hides the whole section.
    if (niveaux.value.isNotEmpty()) Text(stringResource(R.string.androidengagementbatch_tous_les_niveaux), color = OnBackground, fontWeight = FontWeight.Bold)
    niveaux.value.forEach { n ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each row passes the level number and one composed string of emoji, label and
            // threshold; for example, a threshold of 500 ends in (500).
            Text(stringResource(R.string.niveau_titre, n.niveau, "${n.emoji} ${n.libelle(anglais)} (${n.seuil})"), color = OnSurfaceMuted, modifier = Modifier.weight(1f))
            // The pill marks the row whose niveau equals the level passed in from the user's
            // points.
            if (n.niveau == niveauActuel) PastilleActuel()
        }
    }
    Bouton(stringResource(R.string.profile_badge_ambassadeur), onClick = onBadge)
    // Le passeport reste derrière son drapeau TOGEZER_PASSPORT, comme son jumeau de ParityP3Final.
    if (remember { FeatureFlagsService(context) }.isEnabled(FeatureFlag.TOGEZER_PASSPORT)) Bouton("🛂 Passeport Togezer", onClick = onPasseport)
    Bouton(stringResource(R.string.about_title), onClick = onAPropos)
    CommunauteReglages()
    // Les interrupteurs des fonctions en chantier (verrouillage, éditeur photo, stories, Instax…).
    Bouton("DEBUG FLAGS", onClick = onFlags)
    CodePin()
    // Sign-out runs in this composable's scope, which is cancelled if the tab leaves composition.
    Bouton(stringResource(R.string.sign_out)) { scope.launch { AuthManager.signOut(context) } }
    Bouton(stringResource(R.string.securite_deconnecter_appareils)) { showRevokeConfirm.value = true }
    // -1 is the network-failure code and gets its own message; any other value is inserted into
    // the generic failure text, so 403 shows that text with 403.
    erreurRevocation.value?.let {
        Text(if (it == -1) stringResource(R.string.securite_deconnecter_appareils_echec_reseau)
            else stringResource(R.string.securite_deconnecter_appareils_echec, it), color = Error)
    }
    Bouton(stringResource(R.string.profile_supprimer_le_compte), couleur = Error) { confirmerSuppression.value = true }
    // Lu hors du dialogue : il se ferme même quand la suppression est refusée.
    erreurSuppression.value?.let { Text(stringResource(R.string.rgpd_echec_suppression, it), color = Error) }

    // Confirmation sets revocationEnCours before calling back, which disables Confirm; that state,
    // the dialog flag and the error holder are all handed to revokeSessions.
    if (showRevokeConfirm.value) Confirmation(
        stringResource(R.string.securite_deconnecter_appareils_confirm), revocationEnCours,
        onAnnuler = { showRevokeConfirm.value = false },
    // Sur le fil principal : la révocation réussie affiche un Toast.
    ) { scope.launch(Dispatchers.Main) { revokeSessions(revocationEnCours, context, onDismiss, showRevokeConfirm, erreurRevocation) } }
    // Deletion follows the same pattern: the close lambda, the error holder and suppressionEnCours
    // are handed to deleteAccount.
    if (confirmerSuppression.value) Confirmation(
        stringResource(R.string.profile_cette_action_est_irreversible), suppressionEnCours,
        onAnnuler = { confirmerSuppression.value = false },
    ) { scope.launch { deleteAccount(context, { confirmerSuppression.value = false }, erreurSuppression, suppressionEnCours) } }
}

/** Le code PIN du verrou de l'app : le définir le demande au prochain démarrage, le retirer l'enlève. */
@Composable
private fun CodePin() {
    val context = LocalContext.current
    // Read from PinLockManager once when this enters composition; after that, only the two buttons
    // below change it.
    var defini by remember { mutableStateOf(PinLockManager.isPinSet(context)) }
    var pin by remember { mutableStateOf("") }
    // Removing the PIN switches straight back to the entry field.
    if (defini) Bouton("🔓 Retirer le code PIN") { PinLockManager.removePin(context); defini = false }
    else {
        Champ(pin, { pin = it }, "Code PIN")
        // Any non-empty PIN is accepted, and the field is cleared after saving so the PIN does not
        // stay in composition state.
        Bouton("🔒 Définir le code PIN", actif = pin.isNotEmpty()) { PinLockManager.setPin(context, pin); pin = ""; defini = true }
    }
}

/**
 * Shared confirm dialog. Confirm sets enCours to true before calling onConfirmer, so a second tap
 * is blocked while the action runs. This function never resets enCours; the caller's action owns
 * that. Cancel and taps outside the dialog call onAnnuler.
 */
@Composable
private fun Confirmation(texte: String, enCours: MutableState<Boolean>, onAnnuler: () -> Unit, onConfirmer: () -> Unit) {
    AlertDialog(
        onDismissRequest = onAnnuler,
        text = { Text(texte) },
        confirmButton = {
            TextButton(onClick = { enCours.value = true; onConfirmer() }, enabled = !enCours.value) {
                Text(stringResource(R.string.confirm), color = Error)
            }
        },
        dismissButton = { TextButton(onClick = onAnnuler) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Single-line, full-width text field used for every form entry in this file.
 */
@Composable
private fun Champ(valeur: String, changer: (String) -> Unit, libelle: String) {
    OutlinedTextField(valeur, changer, label = { Text(libelle) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/**
 * Full-width outlined button; actif = false disables it, and couleur tints only the label.
 */
@Composable
private fun Bouton(texte: String, actif: Boolean = true, couleur: Color = OnBackground, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = actif, modifier = Modifier.fillMaxWidth()) { Text(texte, color = couleur) }
}
