/*
 * Hosts an event's AI tools behind one menu. OutilsIAEvenement keeps the open tool as a string
 * key: null or an unknown key shows the menu, and a known key swaps the whole content for that
 * tool. System back or the tool's return callback resets the key to null. Tool screens share small
 * frames and one pattern: remembered state holders, a loading flag raised before a coroutine is
 * launched, and a request helper that receives those holders. TGZInsightsSection separately shows
 * the insight cards of TGZInsightsViewModel.
 */
package fr.fendaro.togezer.features.ai

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.extra.V
import fr.fendaro.togezer.features.location.LocationManager
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// Les outils IA d'un événement, ouverts depuis son détail : photographe, affiche, montage,
// menu, vibe, playlist, style, et les feuilles privées TGZ (arbitre, budget) quand le plan a
// ces blocs.

/** Le menu des outils IA de l'événement ; chaque entrée ouvre son écran, « ← Retour » y revient. */
@Composable
fun OutilsIAEvenement(eventId: String, eventTitle: String, blocs: Collection<String>, onDismiss: () -> Unit) {
    // Used below only to build the feature flags service.
    val context = LocalContext.current
    // The open tool; null shows the menu. It is remembered, not saved, so it goes back to null
    // when this composable leaves composition.
    var outil by remember { mutableStateOf<String?>(null) }
    // Enabled only while a tool is open. Back inside a tool returns to the menu, while back on the
    // menu itself falls through to whatever handles it outside.
    BackHandler(outil != null) { outil = null }
    val retour = { outil = null }
    // Screens that take an onDismiss (playlist, private sheets, DJ, film, récit) get retour
    // directly. The others receive retour through EcranIAAvecRetour.
    when (outil) {
        "curateur" -> EcranIAAvecRetour(retour) { AIPhotoCuratorScreen(eventId, eventTitle) }
        "affiche" -> EcranIAAvecRetour(retour) { AIPosterIAScreen(eventTitle) }
        "montage" -> EcranIAAvecRetour(retour) { AIPhotoMontageScreen() }
        "menu" -> EcranIAAvecRetour(retour) { AIMenuScannerScreen() }
        "vibe" -> EcranIAAvecRetour(retour) { VibeMatchmakerScreen(eventId) }
        "playlist" -> AIPlaylistScreen(onDismiss = retour)
        "style" -> EcranIAAvecRetour(retour) { Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { StyleTransferPanel() } }
        "arbitre" -> TGZArbitreSheet(eventId, onDismiss = retour)
        "budget" -> TGZBudgetSheet(eventId, onDismiss = retour)
        "dj" -> fr.fendaro.togezer.features.detail.DJModeScreen(eventId, onDismiss = retour)
        "film" -> fr.fendaro.togezer.features.detail.SouvenirFilmScreen(eventId, eventTitle, onDismiss = retour)
        "recit" -> fr.fendaro.togezer.features.detail.SplitStoryEventScreen(eventId, eventTitle, onDismiss = retour)
        else -> Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Leaves the whole menu through onDismiss, unlike retour, which only closes a tool.
            TextButton(onClick = onDismiss, content = `ComposableSingletons$ParityScreensKt`.retourOutilsLabel)
            Text("✨ Outils IA", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // These seven tools are always listed. The ones after them depend on the plan's blocs
            // or on feature flags.
            TGZAIButton(stringResource(R.string.seraphineais_photographe_ia), { outil = "curateur" }, Modifier.testTag("OutilsIA.curateur"))
            TGZAIButton("Affiche IA", { outil = "affiche" }, Modifier.testTag("OutilsIA.affiche"))
            TGZAIButton("Montage photo", { outil = "montage" }, Modifier.testTag("OutilsIA.montage"))
            TGZAIButton("Scanner un menu", { outil = "menu" }, Modifier.testTag("OutilsIA.menu"))
            TGZAIButton("Vibe matchmaker", { outil = "vibe" }, Modifier.testTag("OutilsIA.vibe"))
            TGZAIButton("Playlist IA", { outil = "playlist" }, Modifier.testTag("OutilsIA.playlist"))
            TGZAIButton(stringResource(R.string.style_transfer_titre), { outil = "style" }, Modifier.testTag("OutilsIA.style"))
            // Block keys are matched literally: "arbitre" shows the arbiter and "budgetWhisperer"
            // shows the budget sheet. The tool keys they set are arbitre and budget.
            if ("arbitre" in blocs) TGZAIButton("⚖️ Arbitre TGZ", { outil = "arbitre" }, Modifier.testTag("OutilsIA.arbitre"))
            if ("budgetWhisperer" in blocs) TGZAIButton("💰 " + stringResource(R.string.tgzprivates_budget_whisperer), { outil = "budget" }, Modifier.testTag("OutilsIA.budget"))
            // Drapeaux DJ_MODE et SPLIT_STORY, comme le menu de la bande et le bloc Récit multi-voix.
            val drapeaux = remember { fr.fendaro.togezer.features.config.FeatureFlagsService(context) }
            // The flags service is remembered only while the menu branch stays composed. Opening a
            // tool and coming back creates it again, so flags are re-read on return.
            if (drapeaux.isEnabled(fr.fendaro.togezer.features.config.FeatureFlag.DJ_MODE)) TGZAIButton("🎧 DJ Mode", { outil = "dj" }, Modifier.testTag("OutilsIA.dj"))
            // Film souvenir has no flag or block check and is always offered.
            TGZAIButton("🎥 Film souvenir", { outil = "film" }, Modifier.testTag("OutilsIA.film"))
            if (drapeaux.isEnabled(fr.fendaro.togezer.features.config.FeatureFlag.SPLIT_STORY)) TGZAIButton("📖 Split Story", { outil = "recit" }, Modifier.testTag("OutilsIA.recit"))
        }
    }
}

// ─── Affiche, montage, menu, vibe ───────────────────────────────────────────

@Composable
private fun CadreOutil(emoji: String, titre: String, contenu: @Composable ColumnScope.() -> Unit) {
    // Shared frame for the simpler tools: a scrollable column headed by emoji and title. Unlike
    // FeuillePrivee, it has no background and no close button.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("$emoji $titre", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        contenu()
    }
}

/**
 * Full-width action button, disabled while loading so the same request cannot be launched twice;
 * meanwhile a spinner replaces its label.
 */
@Composable
private fun BoutonOutil(texte: String, loading: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled && !loading, colors = ButtonDefaults.buttonColors(containerColor = V), modifier = Modifier.fillMaxWidth()) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(texte, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws nothing for an empty URL, which is the initial result value in both image tools. The image
 * appears once a URL is set, with its height capped at 360 dp.
 */
@Composable
private fun ImageRendue(url: String) {
    if (url.isNotEmpty()) AsyncImage(url, null, Modifier.fillMaxWidth().heightIn(max = 360.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Fit)
}

/** Affiche IA : le titre de l'événement et un style d'affiche. */
@Composable
fun AIPosterIAScreen(eventTitle: String) {
    // The title starts from the event title and can be edited. The style is stored by its label,
    // starting with NEON's.
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(eventTitle) }
    val theme = remember { mutableStateOf(PosterStyle.NEON.label) }
    val resultUrl = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    CadreOutil("🎨", "Affiche IA") {
        OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Titre") })
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are indexed over PosterStyle.entries. A chip counts as selected when its label
            // equals the stored label.
            items(PosterStyle.entries.size) { i ->
                val s = PosterStyle.entries[i]
                val sel = theme.value == s.label
                // The selected chip is tinted V at 0.2 alpha; the others use white at 0.06.
                Surface(Modifier.clickable { theme.value = s.label }, RoundedCornerShape(20.dp), color = (if (sel) V else Color.White).copy(if (sel) 0.2f else 0.06f)) {
                    Text("${s.emoji} ${s.label}", Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color.White, fontSize = 13.sp)
                }
            }
        }
        // Enabled only with a non-blank title. loading is raised before launch so the button locks
        // at once, and loadPoster receives the state holders themselves rather than their values.
        BoutonOutil("Générer l'affiche", loading.value, title.value.isNotBlank()) {
            loading.value = true
            scope.launch { loadPoster(title, theme, resultUrl, loading) }
        }
        ImageRendue(resultUrl.value)
    }
}

/** Montage photo : les photos choisies partent au serveur, qui rend le montage. */
@Composable
fun AIPhotoMontageScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val photos = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val resultUrl = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // New picks are appended and de-duplicated by Uri; for example, [a, b] plus [b, c] gives [a,
    // b, c]. A cancelled pick returns an empty list and changes nothing.
    val choix = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> photos.value = (photos.value + uris).distinct() }
    CadreOutil("🖼️", "Montage photo") {
        OutlinedButton(onClick = { choix.launch("image/*") }) { Text("＋ Ajouter des photos", color = Color.White) }
        val liste = photos.value
        // Rebuilt whenever the photo list changes, so each thumbnail sees the current list. It is
        // also handed the photos holder itself.
        val vignette = remember(liste) { AIPhotoMontageItem(liste, photos) }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(liste.size) { i -> with(vignette) { Content(i) } } }
        // The label shows the count, e.g. three photos give "Générer le montage (3)". The button
        // is disabled with no photos.
        BoutonOutil("Générer le montage (${liste.size})", loading.value, liste.isNotEmpty()) {
            loading.value = true
            // The request gets the context and the holders, not a snapshot of the list.
            scope.launch { AIPhotoMontageRequest(ctx, photos, resultUrl, loading).run() }
        }
        ImageRendue(resultUrl.value)
    }
}

/** Scanner de menu : la photo du menu, et ce que l'IA en lit. */
@Composable
fun AIMenuScannerScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val photo = remember { mutableStateOf<Uri?>(null) }
    val resultText = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // A cancelled pick returns null and keeps the previous photo.
    val choix = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) photo.value = uri }
    CadreOutil("📋", "Scanner un menu") {
        OutlinedButton(onClick = { choix.launch("image/*") }) { Text(if (photo.value == null) "📷 Photo du menu" else "📷 Changer de photo", color = Color.White) }
        photo.value?.let { AsyncImage(it, null, Modifier.fillMaxWidth().heightIn(max = 200.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
        BoutonOutil("Lire le menu", loading.value, photo.value != null) {
            // Re-reads the photo at click time. The early return covers null even though the
            // button is disabled without a photo.
            val uri = photo.value ?: return@BoutonOutil
            loading.value = true
            // The Uri is converted to base64 inside the launched coroutine, not in the click
            // callback.
            scope.launch { AIMenuScannerRequest(resultText, loading, imageBase64PourStyle(ctx, uri)).run() }
        }
        // The result text appears only once non-empty.
        if (resultText.value.isNotEmpty()) Text(resultText.value, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        // Ou le menu collé en texte, et les allergies du groupe.
        fr.fendaro.togezer.features.extra.MenuAllergensSheet()
    }
}

/** Vibe matchmaker : qui, parmi les invités, partage la vibe du plan. */
@Composable
fun VibeMatchmakerScreen(eventId: String) {
    val scope = rememberCoroutineScope()
    // Held in a state holder because loadVibeMatchmaker takes holders. Keyed on eventId, so
    // another event replaces it.
    val id = remember(eventId) { mutableStateOf(eventId) }
    val resultText = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    CadreOutil("💞", "Vibe matchmaker") {
        // No condition but not loading, since the event id is always present.
        BoutonOutil("Trouver les affinités", loading.value) {
            loading.value = true
            scope.launch { loadVibeMatchmaker(id, resultText, loading) }
        }
        if (resultText.value.isNotEmpty()) Text(resultText.value, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
    }
}

// ─── Playlist ───────────────────────────────────────────────────────────────

private val AMBIANCES = listOf("Chill", "Festif", "Romantique", "Énergique", "Rétro", "Focus")

/** Playlist IA : une ambiance, un genre, et les morceaux proposés. */
@Composable
fun AIPlaylistScreen(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val mood = remember { mutableStateOf("") }
    val genre = remember { mutableStateOf("") }
    // Each track is a map read by the keys title and artist; a missing key prints as empty.
    val tracks = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val s = `ComposableSingletons$AIPlaylistScreenKt`
    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🎵 Playlist IA", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, content = s.closeIcon)
        }
        // The chips receive the same mood holder that the text field below edits.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { playlistMoodItems(AMBIANCES, mood) }
        OutlinedTextField(mood.value, { mood.value = it }, Modifier.fillMaxWidth(), label = s.ambianceFieldLabel, placeholder = s.ambiancePlaceholder)
        OutlinedTextField(genre.value, { genre.value = it }, Modifier.fillMaxWidth(), label = s.genreFieldLabel, placeholder = s.genrePlaceholder)
        // Needs at least one of mood or genre to be non-blank.
        BoutonOutil("Générer la playlist", loading.value, mood.value.isNotBlank() || genre.value.isNotBlank()) {
            loading.value = true
            scope.launch { loadPlaylist(mood, genre, tracks, loading) }
        }
        tracks.value.forEach { t ->
            Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // Every track is prefixed with the emoji for the current mood text, so editing the
                // mood after generation changes the prefixes too.
                Text("${getPlaylistMoodEmoji(mood.value)} ${t["title"].orEmpty()}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (!t["artist"].isNullOrEmpty()) Text(t["artist"].orEmpty(), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            }
        }
        // Clears the tracks and the mood but keeps the genre, so the next request reuses it.
        if (tracks.value.isNotEmpty()) TextButton(onClick = { tracks.value = emptyList(); mood.value = "" }, content = s.essayerUneAutreAmbianceLabel)
    }
}

// ─── Feuilles privées TGZ ───────────────────────────────────────────────────

/** Arbitre TGZ : je choisis parmi les options du plan, en vote anonyme ; TGZ annoncera la décision. */
@Composable
fun TGZArbitreSheet(eventId: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null while loading. Empty when the plan has no options or the read failed.
    var options by remember { mutableStateOf<List<ArbitreOption>?>(null) }
    // Ids of the chosen options; several can be chosen at once.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val comment = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Les options sont celles que le plan porte dans son champ « arbitreOptions ».
    LaunchedEffect(eventId) {
        // Reads the event document once per eventId. arbitreOptions must be a list of maps. An
        // entry without id is skipped, and a missing label or emoji becomes empty. An absent field
        // or any exception gives an empty list.
        options = runCatching {
            val doc = FirebaseFirestore.getInstance().collection("events").document(eventId).get().await()
            (doc.get("arbitreOptions") as? List<*>).orEmpty().mapNotNull { o ->
                (o as? Map<*, *>)?.let { m -> ArbitreOption(m["id"]?.toString() ?: return@mapNotNull null, m["label"]?.toString().orEmpty(), m["emoji"]?.toString().orEmpty()) }
            }
        }.getOrDefault(emptyList())
    }
    FeuillePrivee("⚖️", "Arbitre TGZ", ComposableSingletonsTGZPrivateSheets.closeArbitreIcon, onDismiss) {
        // After a successful vote the form is replaced by the confirmation, and the rest of the
        // content is skipped.
        if (submitted.value) {
            Text("✅ " + stringResource(R.string.tgzprivates_vote_enregistre), color = Color.White, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.tgzprivates_tgz_annoncera_la_decision), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            TextButton(onClick = onDismiss, content = ComposableSingletonsTGZPrivateSheets.comprisArbitreLabel)
            return@FeuillePrivee
        }
        Text("🔒 " + stringResource(R.string.tgzprivates_vote_anonyme), color = TogezerViolet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.tgzprivates_vote_anonyme_personne_ne), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        Text(stringResource(R.string.tgzprivates_ta_preference), color = Color.White, fontWeight = FontWeight.Bold)
        val liste = options
        if (liste == null) CircularProgressIndicator(color = TogezerViolet)
        else if (liste.isEmpty()) Text("Le plan ne propose pas encore d'options.", color = Color.White.copy(alpha = 0.5f))
        else liste.forEach { o ->
            val sel = o.id in selected.value
            // Toggles membership: sel was computed in this composition, so a tap removes the id if
            // it was chosen and adds it otherwise.
            Surface(Modifier.fillMaxWidth().clickable { selected.value = if (sel) selected.value - o.id else selected.value + o.id },
                RoundedCornerShape(12.dp), color = (if (sel) TogezerViolet else Color.White).copy(if (sel) 0.25f else 0.06f)) {
                Text("${o.emoji} ${o.label}", Modifier.padding(12.dp), color = Color.White, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
            }
        }
        OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.tgzprivates_pourquoi_ce_choix_optionnel)) })
        erreur.value?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp) }
        // Enabled only with at least one option chosen and no submission running.
        BoutonOutil(stringResource(R.string.tgzprivates_voter), isSubmitting.value, selected.value.isNotEmpty()) {
            isSubmitting.value = true; erreur.value = null
            scope.launch {
                // The helper gets the holders so it can mark the vote as submitted. On an
                // exception the button is unlocked and the message is shown, cut to 80 characters.
                try { submitArbitreFromSheet(eventId, selected, comment, isSubmitting, submitted) }
                catch (e: Exception) { isSubmitting.value = false; erreur.value = "Erreur : ${e.message?.take(80)}" }
            }
        }
    }
}

/** Budget Whisperer : mon budget maximum, chiffré et visible uniquement par TGZ. */
@Composable
fun TGZBudgetSheet(eventId: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts at 50 €.
    var montant by remember { mutableStateOf(50f) }
    val comment = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    FeuillePrivee("💰", stringResource(R.string.tgzprivates_budget_whisperer), ComposableSingletonsTGZPrivateSheets.closeBudgetIcon, onDismiss) {
        if (submitted.value) {
            Text("✅ " + stringResource(R.string.tgzprivates_reponse_enregistree), color = Color.White, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.tgzprivates_tgz_calculera_le_plan), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            TextButton(onClick = onDismiss, content = ComposableSingletonsTGZPrivateSheets.comprisBudgetLabel)
            return@FeuillePrivee
        }
        Surface(shape = RoundedCornerShape(14.dp), color = TogezerViolet.copy(alpha = 0.1f)) { ComposableSingletonsTGZPrivateSheets.disMoiTonBudgetContent() }
        // montant.toInt() truncates, so the label shows whole euros.
        Text(stringResource(R.string.tgzprivates_mon_budget_maximum) + " : ${montant.toInt()} €", color = Color.White, fontWeight = FontWeight.Bold)
        // steps = 49 puts 49 stops between the ends, giving 51 positions 10 € apart: 0, 10, …,
        // 500.
        Slider(value = montant, onValueChange = { montant = it }, valueRange = 0f..500f, steps = 49, modifier = Modifier.testTag("TGZBudget.montant"))
        Text("🔒 " + stringResource(R.string.tgzprivates_reponse_chiffree_visible_uniquement), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.tgzprivates_commentaire_optionnel)) },
            placeholder = { Text(stringResource(R.string.tgzprivates_pas_trop_cher_si)) })
        erreur.value?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp) }
        // No condition but not submitting, so the default 50 € can be sent untouched.
        BoutonOutil(stringResource(R.string.tgzprivates_envoyer_ma_reponse), isSubmitting.value) {
            isSubmitting.value = true; erreur.value = null
            scope.launch {
                // The amount is sent as a whole number of euros.
                try { submitBudgetFromSheet(eventId, montant.toInt(), comment, isSubmitting, submitted) }
                catch (e: Exception) { isSubmitting.value = false; erreur.value = "Erreur : ${e.message?.take(80)}" }
            }
        }
    }
}

/**
 * Full-screen frame for the private sheets: a title row whose close icon calls onDismiss, then the
 * content.
 */
@Composable
private fun FeuillePrivee(emoji: String, titre: String, iconeFermer: @Composable () -> Unit, onDismiss: () -> Unit, contenu: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$emoji $titre", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, content = iconeFermer)
        }
        contenu()
    }
}

// ─── Insights TGZ ───────────────────────────────────────────────────────────

/** Les cartes d'insight TGZ (Spark, Chronicle, Ghost, Rewind), chargées à l'ouverture. */
@Composable
fun TGZInsightsSection(vm: TGZInsightsViewModel = viewModel()) {
    val ctx = LocalContext.current
    // Keyed on the view model, so loading runs once per instance. The location is read once at
    // that moment; when it is null, both coordinates are passed as null.
    LaunchedEffect(vm) {
        val ici = LocationManager.shared.location.value
        vm.loadAll(ici?.latitude, ici?.longitude)
    }
    val spark by vm.sparkInsight.collectAsState()
    val chronicle by vm.chronicleInsight.collectAsState()
    val ghost by vm.ghostInsight.collectAsState()
    val rewind by vm.rewindInsight.collectAsState()
    // Shares plain text through the system chooser. FLAG_ACTIVITY_NEW_TASK lets the start work
    // from a context that is not an Activity.
    val partager: (String) -> Unit = { texte ->
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texte), null)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    // Each card appears only while its insight is non-null, in a fixed order, and dismissing goes
    // through the view model.
    Column {
        spark?.let { TGZInsightCard(it, onDismiss = vm::dismissSpark, onShare = partager) }
        chronicle?.let { TGZInsightCard(it, onDismiss = vm::dismissChronicle, onShare = partager) }
        ghost?.let { TGZInsightCard(it, onDismiss = vm::dismissGhost, onShare = partager) }
        rewind?.let { TGZInsightCard(it, onDismiss = vm::dismissRewind, onShare = partager) }
    }
}
