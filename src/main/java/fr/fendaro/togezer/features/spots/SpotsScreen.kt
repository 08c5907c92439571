/*
 * Assembles the Spots tab as one scrolling column: the title and filter toggle, an address search
 * that moves the map and can propose a new place, a small map with one marker per visible place, a
 * row of action chips, and the place list. The places merge my local cache from SpotsRepository
 * with the shared places streamed from it. The category filter narrows both the markers and the
 * list. A chip stores its key in `ouvert`, which opens one full-width dialog; a place row opens
 * SpotsLieuDetail.
 */
package fr.fendaro.togezer.features.spots

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.ui.components.GuestGateReason
import fr.fendaro.togezer.ui.components.LocalGuestGate
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerInfoWindow
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.spots.LieuPropose
import fr.fendaro.togezer.data.spots.PlaceCategory
import fr.fendaro.togezer.data.spots.PropositionLieu
import fr.fendaro.togezer.data.spots.RechercheAdresse
import fr.fendaro.togezer.data.spots.SavedPlace
import fr.fendaro.togezer.data.spots.SpotsRepository
import java.util.UUID
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.experiences.EventbriteScreen
import fr.fendaro.togezer.features.games.SoireeGamesScreen
import fr.fendaro.togezer.features.happening.HappeningScreen
import fr.fendaro.togezer.features.location.LocationShareScreen
import fr.fendaro.togezer.features.location.PresenceAudienceSheet
import fr.fendaro.togezer.features.map.BandMapScreen
import fr.fendaro.togezer.features.pulse.PulseFeedScreen
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.tooltip.helpTooltip
import kotlinx.coroutines.launch

/** Un lieu de l'onglet, qu'il soit à moi (cache local) ou partagé (Firestore `sharedPlaces`). */
internal data class LieuSpot(val id: String, val name: String, val category: PlaceCategory, val latitude: Double, val longitude: Double, val address: String, val owner: String)

/**
 * L'onglet « Spots » : la carte de mes lieux et des lieux partagés, la recherche d'adresse, ma
 * position, la liste des lieux (chacun se note), et ce qu'il ouvre : le Map Studio et le fil des
 * coups de cœur.
 *
 * Les lambdas composables de ce fichier capturent toutes un état : celles qui n'en captent aucun
 * sont dans `ComposableSingletons$SpotsScreenKt` (ComposableSingletons.kt).
 */
@Composable
fun SpotsScreen() {
    /**
     * The context is used for the repository, the permission check, the feature flags and the
     * address search.
     */
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * The repository lives as long as the screen stays composed. The local list is read once here
     * and read again only after a place is kept.
     */
    val repo = remember { SpotsRepository(context) }
    var mesLieux by remember { mutableStateOf(repo.loadLocalPlaces()) }
    // A place found by the search, offered to my places unless it is there already or was dismissed.
    var proposition by remember { mutableStateOf<LieuPropose?>(null) }
    /**
     * Shared places come from a flow collected into state. The list stays empty until the first
     * emission.
     */
    val partages by remember { repo.sharedPlacesFlow() }.collectAsState(initial = emptyList())
    /**
     * This is an empty string when signed out. It gates the coups de cœur count and is passed to
     * the POI screen.
     */
    val moi = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    /**
     * The list is rebuilt only when either source changes. My places come first, then the shared
     * ones.
     */
    val lieux = remember(mesLieux, partages) {
        // My own places take the current user's display name as owner, or an empty string when
        // there is none. Their rows then show an owner the same way shared places show ownerName.
        mesLieux.map { LieuSpot(it.id, it.name, it.category, it.latitude, it.longitude, it.address, FirebaseAuth.getInstance().currentUser?.displayName.orEmpty()) } +
            partages.map { LieuSpot(it.id, it.name, it.category, it.latitude, it.longitude, it.address, it.ownerName) }
    }
    var filtre by remember { mutableStateOf<PlaceCategory?>(null) }
    var filtresOuverts by remember { mutableStateOf(false) }
    /**
     * This is recomputed on each recomposition. With no filter, every place is visible.
     */
    val visibles = lieux.filter { filtre == null || it.category == filtre }
    /**
     * Holds the key of the open action dialog, or null when none is open.
     */
    var ouvert by remember { mutableStateOf<String?>(null) }
    var lieuChoisi by remember { mutableStateOf<LieuSpot?>(null) }
    /**
     * The count stays null until it is read. The chip shows no number while it is null.
     */
    var mesCdc by remember { mutableStateOf<Int?>(null) }
    // Counted again each time a sheet closes, so coups de cœur published from it show in the chip.
    LaunchedEffect(moi, ouvert) { if (moi.isNotEmpty() && ouvert == null) mesCdc = runCatching { fetchCdcSnapshot(moi).size() }.getOrNull() }
    /**
     * The guest gate is taken from the composition local so the location-sharing chip can be
     * gated.
     */
    val guestGate = LocalGuestGate.current

    /**
     * The camera starts on fixed coordinates at zoom 11 with no tilt or bearing. Searches and the
     * locate button move it later.
     */
    val camera = rememberCameraPositionState { position = CameraPosition(LatLng(48.8566, 2.3522), 11f, 0f, 0f) }
    /**
     * Permission is checked once on first composition. After that, only the launcher result below
     * changes it.
     */
    val permission = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    /**
     * The launcher writes the user's answer into the same state. centerOnCurrentLocation receives
     * both the launcher and the state.
     */
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permission.value = it }
    var recherche by remember { mutableStateOf("") }
    /**
     * Holds the latest search outcome. It is null before any search, after typing, after a pick,
     * and after clearing.
     */
    var issue by remember { mutableStateOf<RechercheAdresse.Issue?>(null) }
    /**
     * This is true while a search runs. It disables the search button, dims its label and swaps
     * the placeholder.
     */
    var cherche by remember { mutableStateOf(false) }

    /**
     * Both flags are read once while this screen stays composed. A change made while it is shown
     * takes effect the next time it is composed.
     */
    val carteDesPotes = remember { FeatureFlagsService(context).isEnabled(FeatureFlag.BAND_MAP) }
    val vitrine = remember { FeatureFlagsService(context).isEnabled(FeatureFlag.PRO_VITRINE) }
    /**
     * Each action's first field is the key that the dialog chain below matches. 'potes' and 'pins'
     * come after the ten fixed actions, and only when their flags are on.
     */
    val actions = listOf(
        MapAction("studio", R.string.spots_studio, TogezerCyan),
        MapAction("cdc", R.string.spots_cdc, TogezerPink),
        MapAction("partage", R.string.location_share_screen_partager_ma_position, TogezerCyan),
        MapAction("audience", R.string.spots_qui_me_voit, TogezerCyan),
        MapAction("happenings", R.string.happening_happenings, TogezerGold),
        MapAction("evenements", R.string.spots_evenements, TogezerMint),
        MapAction("pulse", R.string.glossaire_pulse_nom, TogezerMint),
        MapAction("jeux", R.string.game_screens_android_jeux_en_soiree, TogezerGold),
        MapAction("reco", R.string.spots_reco_lieux, TogezerMint),
        MapAction("poi", R.string.spots_poi, TogezerMint),
    ) + (if (carteDesPotes) listOf(MapAction("potes", R.string.spots_carte_potes, TogezerPink)) else emptyList()) +
        if (vitrine) listOf(MapAction("pins", R.string.spots_pins_pro, TogezerGold)) else emptyList()

    /**
     * The whole tab scrolls as one column, so the place list further down is drawn with forEach
     * inside it.
     */
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
            Text(Tab.Spots.label, color = Tab.Spots.color, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { filtresOuverts = !filtresOuverts }, content = `ComposableSingletons$SpotsScreenKt`.filterIcon)
        }
        // The chips show only while toggled open. Hiding them keeps the chosen filter applied.
        if (filtresOuverts) SpotsFiltres(filtre) { filtre = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typing drops the previous outcome, so suggestions for an older query disappear.
            OutlinedTextField(
                recherche, { recherche = it; issue = null }, singleLine = true, modifier = Modifier.weight(1f).helpTooltip("search_destination"),
                placeholder = { Text(stringResource(if (cherche) R.string.spots_recherche_en_cours else R.string.spots_recherche_invite)) },
            )
            // The button is enabled only when the trimmed query reaches
            // RechercheAdresse.LONGUEUR_MIN characters and no search is running. This keeps a
            // single search in flight.
            TextButton(enabled = recherche.trim().length >= RechercheAdresse.LONGUEUR_MIN && !cherche, onClick = {
                cherche = true
                scope.launch {
                    // On success, the camera moves to the first suggestion right away, before the
                    // user picks one.
                    val r = RechercheAdresse.chercher(context, recherche)
                    issue = r; cherche = false
                    if (r is RechercheAdresse.Issue.Trouve) r.suggestions.firstOrNull()?.let { animateCameraToSuggestionPrimary(camera, it) }
                }
            }) { Text(stringResource(R.string.spots_chercher), color = if (cherche) OnSurfaceMuted else TogezerMint) }
        }
        // Picking a suggestion moves the camera and hides the outcome. The place is offered only
        // if PropositionLieu.aProposer accepts its name and coordinates against my saved places
        // and the dismissed ones. Otherwise any earlier offer is cleared, because takeIf yields
        // null.
        SpotsIssueRecherche(issue, onChoix = { s ->
            scope.launch { animateCameraToSuggestionSecondary(camera, s) }; issue = null
            proposition = LieuPropose(s.titre, s.latitude, s.longitude, s.detail).takeIf {
                PropositionLieu.aProposer(it.nom, it.latitude, it.longitude, mesLieux.map { l -> Triple(l.name, l.latitude, l.longitude) }, repo.lieuxEcartes())
            }
        }, onEffacer = { recherche = ""; issue = null })
        // The offer row stays until it is kept or dismissed, or until another suggestion replaces
        // it.
        proposition?.let { p ->
            // The button labels are read here so the buttons' contents hold them (a lambda that holds
            // nothing would be hoisted into ComposableSingletons${'$'}SpotsScreenKt, which this file's
            // hand-written singletons already name).
            val garder = stringResource(R.string.lieu_proposition_garder)
            val ecarter = stringResource(R.string.lieu_proposition_ecarter)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${stringResource(R.string.lieu_proposition_titre)} : ${p.nom}", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Keeping saves a new place with a random UUID, using the suggestion's detail as
                // address, or an empty one. It then reads the cache again so the list and the
                // markers include it.
                TextButton(onClick = {
                    repo.ajouterLieu(SavedPlace(UUID.randomUUID().toString(), p.nom, latitude = p.latitude, longitude = p.longitude, address = p.adresse.orEmpty()))
                    mesLieux = repo.loadLocalPlaces(); proposition = null
                }) { Text(garder, color = TogezerMint) }
                // Dismissing records the name and coordinates through the repository, so aProposer
                // can refuse the same place later.
                TextButton(onClick = { repo.ecarterLieu(p.nom, p.latitude, p.longitude); proposition = null }) { Text(ecarter, color = OnSurfaceMuted) }
            }
        }
        // The map box is a fixed 200 dp high, with the locate button over its top-right corner.
        Box(Modifier.fillMaxWidth().height(200.dp)) {
            GoogleMap(Modifier.fillMaxSize(), cameraPositionState = camera) {
                // Markers use the same filter as the list. Each info window shows the emoji and
                // the name.
                visibles.forEach { l -> MarkerInfoWindow(MarkerState(LatLng(l.latitude, l.longitude)), title = "${l.category.emoji} ${l.name}") }
            }
            // The camera, the launcher and the permission state are all handed to
            // centerOnCurrentLocation in a coroutine.
            SmallFloatingActionButton(
                onClick = { scope.launch { centerOnCurrentLocation(context, camera, launcher, permission) } },
                containerColor = TogezerCyan, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).helpTooltip("center"),
                content = `ComposableSingletons$SpotsScreenKt`.myLocationIcon,
            )
        }
        FlowRow(Modifier.helpTooltip("menu_actions"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 'partage' goes through the guest gate with the ShareLocation reason and opens only
            // if the gate runs its callback. Every other chip opens its dialog directly. Only the
            // 'cdc' label gets a count suffix, e.g. ' (3)' once three are counted.
            actions.forEach { a ->
                AssistChip(onClick = { if (a.icon == "partage") guestGate.require(GuestGateReason.ShareLocation) { ouvert = a.icon } else ouvert = a.icon }, label = { Text(stringResource(a.label) + if (a.icon == "cdc" && mesCdc != null) " ($mesCdc)" else "", color = a.color) })
            }
        }
        Text(stringResource(R.string.spots_lieux), color = TogezerMint, fontWeight = FontWeight.Bold)
        // Tapping a row selects that place, which opens its detail dialog at the end of this
        // function.
        visibles.forEach { l -> SpotsLieuLigne(l) { lieuChoisi = l } }
    }

    /**
     * A single dialog serves every action. Each screen's close callback sets ouvert back to null,
     * and that also starts a new coups de cœur count.
     */
    if (ouvert != null) {
        // 'cdc' is the only key not tested in the chain, so it falls to the last branch. The POI
        // and pro-pins screens receive the camera's centre at the moment the dialog is composed.
        Dialog(onDismissRequest = { ouvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            if (ouvert == "studio") `ComposableSingletons$SpotsScreenKt`.mapStudioContent()
            else if (ouvert == "partage") LocationShareScreen(onDismiss = { ouvert = null })
            else if (ouvert == "audience") PresenceAudienceSheet(onDismiss = { ouvert = null })
            else if (ouvert == "happenings") HappeningScreen(onDismiss = { ouvert = null })
            else if (ouvert == "evenements") EventbriteScreen(onDismiss = { ouvert = null })
            else if (ouvert == "potes") BandMapScreen(onDismiss = { ouvert = null })
            else if (ouvert == "pulse") PulseFeedScreen(onDismiss = { ouvert = null })
            else if (ouvert == "jeux") SoireeGamesScreen(onBack = { ouvert = null })
            else if (ouvert == "reco") fr.fendaro.togezer.features.extra.RecoChatScreen(onDismiss = { ouvert = null })
            else if (ouvert == "poi") fr.fendaro.togezer.features.extra.POIManagerScreen(moi, camera.position.target.latitude, camera.position.target.longitude, onDismiss = { ouvert = null })
            else if (ouvert == "pins") fr.fendaro.togezer.features.extra.ProPinsScreen(camera.position.target.latitude, camera.position.target.longitude, onDismiss = { ouvert = null })
            else `ComposableSingletons$SpotsScreenKt`.cdcFeedContent()
        }
    }
    /**
     * The place detail is a dialog of its own, separate from the action dialog. Clearing
     * lieuChoisi closes it.
     */
    lieuChoisi?.let { l -> SpotsLieuDetail(l, onDismiss = { lieuChoisi = null }) }
}
