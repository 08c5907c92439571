package fr.fendaro.togezer.features.potes

import androidx.activity.compose.BackHandler
import fr.fendaro.togezer.features.plans.FriendBalanceScreen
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
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.FirestoreBande
import fr.fendaro.togezer.data.potes.PotesViewModel
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.quickpoll.QuickPollService
import fr.fendaro.togezer.features.social.LivingWallScreen
import fr.fendaro.togezer.features.social.SocialGraphScreen
import fr.fendaro.togezer.features.social.TogezerPayScreen
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import kotlinx.coroutines.launch

/** Sections que l'onglet sait montrer aujourd'hui. */
private val SECTIONS = listOf(PotesSection.NEWS, PotesSection.GROUPES)

internal fun FirestoreBande.enBandeUI() = BandeUI(
    id = id, name = name, emoji = emoji, membersCount = membersCount,
    color = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }.getOrDefault(Color(0xFF3B82F6)),
    pendingCount = pendingCount, pendingInvites = pendingInvites, actif = actif,
    memberUIDs = memberUIDs, ownerUID = ownerUID, dissolution = dissolution,
)

/**
 * Onglet « Potes » : les actus (inbox, sondages rapides) et les bandes (propositions, lignes de
 * bande avec leur menu). Les drapeaux que posent les lignes ouvrent les écrans qu'ils nomment.
 */
@Composable
fun PotesScreen(vm: PotesViewModel = viewModel()) {
    val bandes by vm.bandes.collectAsState()
    val inbox by vm.inbox.collectAsState()
    val polls by remember { QuickPollService.pollsFlow() }.collectAsState(emptyList())
    val section = remember { mutableStateOf(PotesSection.NEWS) }
    val scope = rememberCoroutineScope()
    val ui = remember(bandes) { bandes.map { it.enBandeUI() } }
    LaunchedEffect(bandes) { ProfilsPublics.demander(bandes.flatMap { it.memberUIDs }) }

    // État que posent les lignes et le menu des bandes.
    val bandMenuOpenFor = remember { mutableStateOf<String?>(null) }
    val lienDeBandeId = remember { mutableStateOf<String?>(null) }
    val activiteBande = remember { mutableStateOf<BandeUI?>(null) }
    val grapheDe = remember { mutableStateOf<BandeUI?>(null) }
    val livingWallBandId = remember { mutableStateOf<String?>(null) }
    val livingWallBandName = remember { mutableStateOf<String?>(null) }
    val showLivingWall = remember { mutableStateOf(false) }
    val availabilityBandId = remember { mutableStateOf<String?>(null) }
    val availabilityBandName = remember { mutableStateOf("") }
    val rotationMembers = remember { mutableStateOf<List<String>>(emptyList()) }
    val perfectPlanMembers = remember { mutableStateOf<List<String>>(emptyList()) }
    val flags = remember { List(16) { mutableStateOf(false) } }
    val (showVoicemail, showSalon, showBrain, showBalance, showAvailability) = flags.subList(0, 5)
    val (showLexique, showRotation, showFunPoll, showPerfectPlan, showAffinity) = flags.subList(5, 10)
    val showPersonalityFull = flags[10]; val showPredictive = flags[11]; val showBandWeather = flags[12]
    val showPay = flags[13]
    val showPropositions = flags[14]

    // Écrans plein cadre ouverts par un drapeau.
    grapheDe.value?.let { b ->
        BackHandler { grapheDe.value = null }
        SocialGraphScreen(bandId = b.id, bandName = b.name, onBack = { grapheDe.value = null })
        return
    }
    if (showLivingWall.value) {
        BackHandler { showLivingWall.value = false }
        LivingWallScreen(livingWallBandId.value ?: "", livingWallBandName.value ?: "") { showLivingWall.value = false }
        return
    }
    if (showPay.value) {
        BackHandler { showPay.value = false }
        TogezerPayScreen { showPay.value = false }
        return
    }
    if (showBalance.value) {
        BackHandler { showBalance.value = false }
        FriendBalanceScreen { showBalance.value = false }
        return
    }

    Column(Modifier.fillMaxSize()) {
        Text(
            Tab.Potes.label, color = Tab.Potes.color, fontSize = 26.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp),
        )
        LazyRow(
            Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
        ) {
            items(SECTIONS) { s ->
                FilterChip(
                    selected = section.value == s, onClick = { section.value = s },
                    label = { Text(s.libelle()) }, modifier = Modifier.testTag("PotesScreen.section.${s.name}"),
                )
            }
        }
        @Suppress("UNCHECKED_CAST")
        LazyColumn(Modifier.fillMaxSize().testTag("PotesScreen.list")) {
            when (section.value) {
                PotesSection.GROUPES -> {
                    item { PropositionsBandeSection(onOuvrirListe = { showPropositions.value = true }) }
                    if (ui.isEmpty()) item {
                        Text(stringResource(R.string.choix_bande_aucune), color = OnSurfaceMuted, modifier = Modifier.padding(20.dp))
                    }
                    items(ui, key = { it.id }) { b ->
                        LigneBande(
                            b, bandMenuOpenFor, onOuvrirPanneau = { bandMenuOpenFor.value = it.id },
                            onLivingWall = {
                                livingWallBandId.value = b.id; livingWallBandName.value = b.name; showLivingWall.value = true
                            },
                        ) {
                            BandeDropdownMenuContent(
                                b, onInviteToBand = { lienDeBandeId.value = it.id }, onEvenementExpress = {},
                                onGrapheSocial = { grapheDe.value = it }, bandMenuOpenFor, lienDeBandeId, activiteBande,
                                showVoicemail, showSalon, showBrain, showBalance, availabilityBandId, availabilityBandName,
                                showAvailability, showLexique, rotationMembers, showRotation, showFunPoll, perfectPlanMembers,
                                showPerfectPlan, showAffinity, showPersonalityFull, showPredictive, showBandWeather, showPay,
                            )
                        }
                    }
                }
                else -> {
                    val entrees = inbox.map { it.enInboxUI() }
                    items(entrees.size, key = { entrees[it].id },
                        itemContent = InboxItemContent8(entrees) { vm.effacerEntree(it) } as @Composable LazyItemScope.(Int) -> Unit)
                    items(polls.size, key = { "poll." + polls[it].id },
                        itemContent = QuickPollVoteItemContent4(polls) { poll, option ->
                            scope.launch { voteOnPoll(poll, option) }
                        } as @Composable LazyItemScope.(Int) -> Unit)
                }
            }
        }
    }

    // Feuilles ouvertes par un drapeau ou une demande d'ouverture.
    lienDeBandeId.value?.let { id ->
        ui.firstOrNull { it.id == id }?.let { LienBandeSheet(it) { lienDeBandeId.value = null } }
    }
    if (showPropositions.value) ListePropositionsBandesScreen { showPropositions.value = false }
}

/** Ligne d'une bande : identité (appui = [onOuvrirPanneau]; le panneau de bande ne compile pas encore, l'hôte ouvre le menu), mur vivant si permis, et son menu. */
@Composable
private fun LigneBande(
    b: BandeUI,
    bandMenuOpenFor: MutableState<String?>,
    onOuvrirPanneau: (BandeUI) -> Unit,
    onLivingWall: () -> Unit,
    menu: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    val isEnglish = stringResource(R.string.locale_code) == "en"
    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).testTag("Bandes.row.${b.id}")) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(SurfaceDark)
                .clickable { onOuvrirPanneau(b) }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(b.emoji, fontSize = 22.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    b.nomAffiche(stringResource(R.string.bande_inactive_suffixe), stringResource(R.string.bande_dissolution_suffixe)),
                    style = MaterialTheme.typography.titleSmall, color = if (b.actif) OnBackground else OnSurfaceMuted,
                )
                Text(listOfNotNull(b.membres(isEnglish), b.enAttente(isEnglish)).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = OnSurfaceMuted)
            }
        }
        if (FeatureFlagsService(LocalContext.current).isEnabled(FeatureFlag.LIVING_WALL)) {
            Text("🧱 " + stringResource(R.string.potes_livingwall_title), color = OnBackground,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onLivingWall).padding(10.dp))
        }
        Box {
            Text(
                "☰ " + stringResource(R.string.potes_bande_menu_title), color = OnBackground,
                modifier = Modifier.fillMaxWidth().clickable { bandMenuOpenFor.value = b.id }.padding(10.dp)
                    .testTag("PotesScreen.btn.bandMenu"),
            )
            DropdownMenu(expanded = bandMenuOpenFor.value == b.id, onDismissRequest = { bandMenuOpenFor.value = null }, content = menu)
        }
    }
}
