package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.data.trouvable.Macarons
import fr.fendaro.togezer.data.trouvable.MacaronsRepository
import fr.fendaro.togezer.features.photo.EventPhotoGalleryBlock
import fr.fendaro.togezer.features.plans.ComposeurEvenement
import fr.fendaro.togezer.features.plans.EventStatus
import fr.fendaro.togezer.features.plans.statutAffiche
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** L'état affiché d'un événement, tel que [loadEventDetails] le remplit. */
private class EvenementAffiche {
    val introuvable = mutableStateOf(false); val isLoading = mutableStateOf(true)
    val title = mutableStateOf(""); val date = mutableStateOf<Timestamp?>(null)
    val place = mutableStateOf(""); val placeAddress = mutableStateOf(""); val note = mutableStateOf("")
    val emoji = mutableStateOf(""); val theme = mutableStateOf("")
    val organizerId = mutableStateOf(""); val organizerName = mutableStateOf(""); val statut = mutableStateOf("")
    val isSurprise = mutableStateOf(false); val heroId = mutableStateOf(""); val heroName = mutableStateOf("")
    val isOutdoor = mutableStateOf(false); val latitude = mutableStateOf<Double?>(null); val longitude = mutableStateOf<Double?>(null)
    val hasCagnotte = mutableStateOf(false); val enabledBlocks = mutableStateOf<List<String>>(emptyList())
    val contributionCategories = mutableStateOf<List<String>>(emptyList()); val photoURLs = mutableStateOf<List<String>>(emptyList())
    val agendaItems = mutableStateOf<List<String>>(emptyList()); val participants = mutableStateOf<List<ParticipantUI>>(emptyList())
}

/**
 * Détail d'un événement (events/{eventId}) : infos, réponse de l'invité, relance des invités par
 * l'organisateur, itinéraire, blocs activés (réactions, liste commune, couchages, contributions,
 * programme), souvenirs une fois l'événement passé, et participants.
 */
@Composable
fun EventDetailScreen(eventId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { FirebaseFirestore.getInstance() }
    val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val e = remember(eventId) { EvenementAffiche() }
    // Chaque réponse enregistrée relit le document.
    val rechargement = remember { mutableIntStateOf(0) }
    val reponseEnCours = remember { mutableStateOf<String?>(null) }
    var relanceEnCours by remember { mutableStateOf(false) }
    var macarons by remember { mutableStateOf<Map<String, Macarons>>(emptyMap()) }
    var bloc by remember { mutableStateOf<String?>(null) }
    // Le live de l'organisateur, quand il tourne (LiveBroadcastScreen écrit liveHlsUrl), lu avec le document.
    var live by remember { mutableStateOf<String?>(null) }
    var edition by remember { mutableStateOf(false) }
    val drapeaux = remember { fr.fendaro.togezer.features.config.FeatureFlagsService(context) }

    // Started with the detail, so « Itinéraire » has my position as its origin.
    LaunchedEffect(Unit) { fr.fendaro.togezer.features.location.LocationManager.shared.init(context) }
    LaunchedEffect(eventId, rechargement.intValue) {
        try {
            val doc = db.collection("events").document(eventId).get().await()
            loadEventDetails(doc, db, eventId, e.introuvable, e.isLoading, e.title, e.date, e.place, e.placeAddress, e.note,
                e.emoji, e.theme, e.organizerId, e.organizerName, e.statut, e.isSurprise, e.heroId, e.heroName, e.isOutdoor,
                e.latitude, e.longitude, e.hasCagnotte, e.enabledBlocks, e.contributionCategories, e.photoURLs, e.agendaItems,
                e.participants)
            live = doc.getString("liveHlsUrl")?.takeIf { it.isNotBlank() }
        } catch (ex: CancellationException) {
            throw ex
        } catch (_: Exception) {
            // Document illisible : traité comme introuvable.
            e.introuvable.value = true; e.isLoading.value = false
        }
    }
    LaunchedEffect(e.participants.value) {
        macarons = MacaronsRepository.charger(e.participants.value.mapNotNull { it.firebaseUID })
    }

    Column(Modifier.fillMaxSize().background(BackgroundDark)) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnBackground) }
        }
        when {
            e.isLoading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = TogezerMint) }
            e.introuvable.value -> Text(stringResource(R.string.evt_detail_introuvable), color = OnSurfaceMuted, modifier = Modifier.padding(24.dp))
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { EnTete(e) }
                val lat = e.latitude.value; val lng = e.longitude.value
                if (lat != null && lng != null) item {
                    OutlinedButton(onClick = { scope.launch { naviguerVersEvenement(context, e.latitude, e.longitude, e.place, e.title) } },
                        modifier = Modifier.padding(horizontal = 20.dp)) { Text("📍 " + stringResource(R.string.eventdetail_s_y_rendre), color = TogezerCyan) }
                }
                val estOrganisateur = myUid.isNotEmpty() && myUid == e.organizerId.value
                if (!estOrganisateur) item {
                    val maReponse = e.participants.value.firstOrNull { it.firebaseUID == myUid }?.rsvp
                    Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("yes" to R.string.evt_detail_oui, "maybe" to R.string.evt_detail_peut_etre, "no" to R.string.evt_detail_non).forEach { (valeur, texte) ->
                            Button(
                                onClick = {
                                    reponseEnCours.value = valeur
                                    scope.launch { enregistrerReponse(eventId, valeur, context, reponseEnCours, rechargement) }
                                },
                                enabled = reponseEnCours.value == null,
                                colors = ButtonDefaults.buttonColors(containerColor = if (maReponse == valeur) TogezerMint else SurfaceDark,
                                    contentColor = if (maReponse == valeur) BackgroundDark else OnBackground),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                            ) {
                                if (reponseEnCours.value == valeur) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                                else Text(stringResource(texte), fontSize = 13.sp)
                            }
                        }
                    }
                } else item {
                    OutlinedButton(
                        onClick = {
                            relanceEnCours = true
                            // Sur le thread principal, où le bilan s'affiche en toast après les appels au backend.
                            scope.launch(Dispatchers.Main) {
                                try { envoyerRelances(eventId, myUid, context, e.title, e.organizerName, e.participants) } finally { relanceEnCours = false }
                            }
                        },
                        enabled = !relanceEnCours,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    ) { Text("🔔 " + stringResource(R.string.evt_detail_relancer), color = TogezerGold) }
                }
                if (estOrganisateur) item {
                    OutlinedButton(onClick = { edition = true }, modifier = Modifier.padding(horizontal = 20.dp)) { Text("✏️ " + stringResource(R.string.gapsbatch_modifier), color = TogezerMint) }
                }
                val blocs = e.enabledBlocks.value
                if ("reactions" in blocs) item { EventReactionBar(eventId) }
                if (FeatureFlags.isEnabled(context, FeatureFlags.Flag.EVENT_PHOTO_GALLERY))
                    item { EventPhotoGalleryBlock(eventId, e.photoURLs.value) { e.photoURLs.value = it } }
                if (FeatureFlags.isEnabled(context, FeatureFlags.Flag.EVENT_PHOTO_GALLERY) && "photos" in blocs)
                    item { EventPhotoAddButton(eventId, e.photoURLs.value) { e.photoURLs.value = it } }
                item {
                    val passe = statutAffiche(e.statut.value, e.date.value?.toDate()?.time, System.currentTimeMillis()) == EventStatus.CLOSED
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if ("chat" in blocs) BoutonBloc("💬 " + stringResource(R.string.eventdetail_chat)) { bloc = "chat" }
                        BoutonBloc("💬 Tchat GZ") { fr.fendaro.togezer.data.potes.OuverturesDemandees.ouvrirConversation(fr.fendaro.togezer.model.tchatgz.MessageContext.Event(eventId)) }
                        if ("sharedList" in blocs) BoutonBloc("📋 " + stringResource(R.string.eventdetail_liste_commune)) { bloc = "sharedList" }
                        if ("sleeping" in blocs) BoutonBloc("🛏️ " + stringResource(R.string.eventdetail_couchages)) { bloc = "sleeping" }
                        if (passe) BoutonBloc("📸 " + stringResource(R.string.eventdetail_souvenirs)) { bloc = "memory" }
                        if (passe) BoutonBloc("📸 " + stringResource(R.string.eventdetail_replay)) { bloc = "replay" }
                        if (e.isSurprise.value) BoutonBloc("🎁 " + stringResource(R.string.eventdetail_surprise)) { bloc = "surprise" }
                        BoutonBloc("🧾 " + stringResource(R.string.splitbill_split_de_note)) { bloc = "splitBill" }
                        BoutonBloc("🪑 " + stringResource(R.string.eventdetail_plan_de_table)) { bloc = "planTable" }
                        if (drapeaux.isEnabled(fr.fendaro.togezer.features.config.FeatureFlag.SPLIT_STORY)) BoutonBloc("📖 " + stringResource(R.string.eventdetail_recit_multi_voix)) { bloc = "splitStory" }
                        if (passe && drapeaux.isEnabled(fr.fendaro.togezer.features.config.FeatureFlag.TIME_CAPSULE)) BoutonBloc("⏳ " + stringResource(R.string.eventdetail_capsule_souvenir)) { bloc = "capsule" }
                        if (FeatureFlags.isEnabled(context, FeatureFlags.Flag.INSTAX_PRINT)) BoutonBloc("🖨️ Instax Print") { bloc = "instax" }
                        if (FeatureFlags.isEnabled(context, FeatureFlags.Flag.STORY_KIT)) BoutonBloc("🎬 Story Kit") { bloc = "story" }
                        if (e.photoURLs.value.isNotEmpty()) BoutonBloc("🎞️ " + stringResource(R.string.androidengagementbatch_diaporama)) { bloc = "diaporama" }
                        if (e.latitude.value != null && e.longitude.value != null) BoutonBloc("🚗 " + stringResource(R.string.eventdetail_on_y_va)) { bloc = "onYVa" }
                        if (e.latitude.value != null && e.longitude.value != null) BoutonBloc("📡 " + stringResource(R.string.eventdetail_suivi_live)) { bloc = "live" }
                        BoutonBloc("🎲 " + stringResource(R.string.games_lancer_un_jeu)) { bloc = "games" }
                        if (estOrganisateur) BoutonBloc("📡 " + stringResource(R.string.action_live_diffusion)) { bloc = "diffusion" }
                        else if (live != null) BoutonBloc("🔴 " + stringResource(R.string.eventdetail_live)) { bloc = "regarder" }
                        BoutonBloc("✨ " + stringResource(R.string.eventdetail_outils_ia)) { bloc = "ia" }
                        BoutonBloc("💸 " + stringResource(R.string.potes_085_pay_title)) { bloc = "split" }
                    }
                }
                val categories = e.contributionCategories.value.distinct()
                if ("contributions" in blocs && categories.isNotEmpty()) {
                    item { Titre(stringResource(R.string.evt_detail_contributions)) }
                    // Classes implementing a composable function type are called from a lambda: the JVM bridge the
                    // compiler gives them for Function4 does not take the list's calls.
                    val ligne = EventDetailItemContent(categories)
                    items(categories.size, key = EventDetailItemKey({ "contribution-$it" }, categories),
                        contentType = EventDetailItemContentType({ "contribution" }, categories)) { i -> ligne(this, i) }
                }
                item { EventCagnotteBlock(eventId, e.title.value, "cagnotte" in blocs || e.hasCagnotte.value) }
                item { EventDetailExtras(blocs, e.isOutdoor.value, lat, lng) }
                if (e.agendaItems.value.isNotEmpty()) {
                    item { Titre(stringResource(R.string.evt_detail_programme)) }
                    items(e.agendaItems.value.size) { i -> Text("• " + e.agendaItems.value[i], color = OnBackground, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
                }
                val participants = e.participants.value
                item { Titre(stringResource(R.string.evt_detail_participants, participants.size)) }
                val participant = ParticipantItemContent(participants, macarons)
                items(participants.size, key = { "participant-$it" }) { i -> participant(this, i) }
                item { SuggestionBandeEvenement(eventId, e.title.value, participants) }
            }
        }
    }

    // L'organisateur modifie son plan dans le composeur ; le détail se relit à la fermeture.
    if (edition) ComposeurEvenement(eventId) { edition = false; rechargement.intValue++ }

    // Les blocs s'ouvrent en plein écran par-dessus le détail ; les fermer y revient.
    bloc?.let { ouvert ->
        Dialog(onDismissRequest = { bloc = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            when (ouvert) {
                "chat" -> fr.fendaro.togezer.features.chat.EventChatBlock(eventId) { bloc = null }
                "diffusion" -> fr.fendaro.togezer.features.happening.LiveBroadcastScreen(e.title.value, eventId) { bloc = null }
                "regarder" -> fr.fendaro.togezer.features.happening.LiveWatchScreen(live ?: "", e.title.value) { bloc = null }
                "sharedList" -> SharedListScreen(eventId, e.title.value) { bloc = null }
                "sleeping" -> SleepingArrangementFullScreen(eventId, e.participants.value.map { it.name }) { bloc = null }
                "splitBill" -> SplitBillScreen(e.participants.value.map { it.name }) { bloc = null }
                "planTable" -> fr.fendaro.togezer.features.extra2.PlanTableScreen(eventId, e.participants.value.map { it.name }) { bloc = null }
                "splitStory" -> fr.fendaro.togezer.features.splitstory.SplitStoryScreen(eventId)
                "capsule" -> fr.fendaro.togezer.features.capsule.MemoryCapsuleScreen(eventId) { bloc = null }
                "replay" -> fr.fendaro.togezer.features.social.ReplayIAScreen(eventId, e.title.value, e.date.value?.toDate()?.time ?: 0L,
                    e.photoURLs.value, e.participants.value.map { it.name }, e.place.value) { bloc = null }
                "surprise" -> fr.fendaro.togezer.features.social.SurpriseRevealScreen(e.title.value, e.place.value.ifBlank { null },
                    e.date.value?.toDate()?.time, e.heroName.value.ifBlank { null }) { bloc = null }
                "instax" -> fr.fendaro.togezer.features.instax.InstaxPrintScreen(eventId, e.title.value,
                    e.date.value?.let { SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(it.toDate()) } ?: "", e.photoURLs.value) { bloc = null }
                "story" -> fr.fendaro.togezer.features.photo.StoryKitSheet(e.title.value, e.emoji.value,
                    e.date.value?.let { SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(it.toDate()) } ?: "") { bloc = null }
                "onYVa" -> fr.fendaro.togezer.features.transport.OnYVaScreen(e.latitude.value ?: 0.0, e.longitude.value ?: 0.0,
                    e.place.value.ifBlank { e.title.value }, e.participants.value.mapNotNull { p -> p.firebaseUID?.let { it to p.name } }) { bloc = null }
                "live" -> fr.fendaro.togezer.features.guidance.LiveGroupTrackingScreen(e.latitude.value ?: 0.0, e.longitude.value ?: 0.0,
                    e.place.value.ifBlank { e.title.value }, e.participants.value.mapNotNull { p -> p.firebaseUID?.let { it to p.name } }) { bloc = null }
                "diaporama" -> fr.fendaro.togezer.features.engagement.DiaporamaScreen(e.photoURLs.value) { bloc = null }
                "games" -> fr.fendaro.togezer.features.games.GamesScreen(eventId) { bloc = null }
                "ia" -> fr.fendaro.togezer.features.ai.OutilsIAEvenement(eventId, e.title.value, e.enabledBlocks.value) { bloc = null }
                "split" -> fr.fendaro.togezer.features.extra.SplitScreen(e.title.value,
                    e.participants.value.map { fr.fendaro.togezer.features.extra.SplitMember(it.firebaseUID ?: "", it.name) }) { bloc = null }
                else -> EventMemoryScreen(eventId, e.title.value) { bloc = null }
            }
        }
    }
}

@Composable
private fun EnTete(e: EvenementAffiche) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(e.emoji.value, fontSize = 44.sp)
        Text(e.title.value, color = OnBackground, fontSize = 24.sp, fontWeight = FontWeight.Black)
        e.date.value?.let { Text(SimpleDateFormat("EEEE d MMMM · HH:mm", Locale.getDefault()).format(it.toDate()), color = TogezerMint, fontSize = 14.sp) }
        if (e.place.value.isNotEmpty()) Text("📍 " + e.place.value, color = OnBackground, fontSize = 14.sp)
        if (e.placeAddress.value.isNotEmpty()) Text(e.placeAddress.value, color = OnSurfaceMuted, fontSize = 12.sp)
        if (e.organizerName.value.isNotEmpty()) Text(stringResource(R.string.evt_detail_organise_par, e.organizerName.value), color = OnSurfaceMuted, fontSize = 12.sp)
        if (e.note.value.isNotEmpty()) Text(e.note.value, color = OnBackground.copy(alpha = 0.8f), fontSize = 14.sp)
    }
}

@Composable
private fun Titre(texte: String) =
    Text(texte.uppercase(), color = OnSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 20.dp, top = 12.dp))

@Composable
private fun BoutonBloc(texte: String, onClick: () -> Unit) =
    OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) { Text(texte, color = OnBackground, fontSize = 13.sp) }

/** Une ligne de participant : initiale, nom, macaron vérifié et réponse. */
@Composable
internal fun ParticipantRow(ui: ParticipantUI, macarons: Macarons?) {
    val (texte, couleur) = when (ui.rsvp) {
        "yes" -> R.string.carte_reponse_oui to TogezerMint
        "maybe" -> R.string.carte_reponse_peut_etre to TogezerGold
        "no" -> R.string.carte_reponse_refus to TogezerPink
        else -> R.string.evt_detail_en_attente to OnSurfaceMuted
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(32.dp).clip(CircleShape).background(couleur.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
            Text(ui.initial, color = couleur, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Text(ui.name, color = OnBackground, fontSize = 14.sp)
        // Macaron vérifié (ui/components/Macaron est hors build) : menthe si le téléphone est vérifié, cyan sinon.
        if (macarons != null && !macarons.aucun) Icon(Icons.Default.VerifiedUser, null, Modifier.padding(start = 4.dp).size(14.dp),
            tint = if (macarons.phoneVerified) TogezerMint else TogezerCyan)
        Spacer(Modifier.weight(1f))
        Text(stringResource(texte), color = couleur, fontSize = 12.sp)
    }
}
