/*
 * Lists open happenings as a list or a map with a category filter, and opens full-screen dialogs
 * for one happening's detail, the creation wizard or the preferences. HappeningScreen loads
 * through HappeningStore.loadActive, keyed on a version counter. Closing a detail or creating a
 * happening bumps that counter, which runs the load again. HappeningDetail reads the live URL, my
 * answer and the photo URLs once per id, listens to the Firestore chat while it is composed, and
 * opens its extra sheets through a single string state. CreateHappeningWizard gathers two steps of
 * fields in state holders and passes them all to createHappening, which sets the in-progress and
 * created flags.
 */
package fr.fendaro.togezer.features.happening

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import fr.fendaro.togezer.R
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.features.photo.InstaxPreviewSheet
import fr.fendaro.togezer.features.photo.StoryKitSheet
import fr.fendaro.togezer.features.safety.ReportSheet
import fr.fendaro.togezer.ui.components.GuestGateReason
import fr.fendaro.togezer.ui.components.LocalGuestGate
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Formats as short weekday, day, short month, then 24-hour time in the device locale. A new
 * SimpleDateFormat is built on every call, so no formatter instance is shared between callers.
 */
internal fun dateHappening(d: Date): String = SimpleDateFormat("EEE d MMM · HH:mm", Locale.getDefault()).format(d)

/**
 * Les happenings ouverts autour de moi : liste ou carte, filtre par catégorie, création (bouton +),
 * préférences (roue), et le détail de chacun (réponse, chat, photos, story, Instax, annulation).
 */
@Composable
fun HappeningScreen(onDismiss: () -> Unit) {
    // Changing version re-keys the LaunchedEffect below and reloads the list. Children bump it
    // after a change that could alter the list or its counts.
    var version by remember { mutableIntStateOf(0) }
    // null means not loaded yet and shows the spinner. Once a load has run, the value is never
    // null again.
    var happenings by remember { mutableStateOf<List<Happening>?>(null) }
    // runCatching turns any failure of loadActive into an empty list, so a failed load shows the
    // "none nearby" message rather than an error.
    LaunchedEffect(version) { happenings = runCatching { HappeningStore.loadActive() }.getOrDefault(emptyList()) }
    // null means no filter, so every category is shown.
    var filtre by remember { mutableStateOf<HappeningCategory?>(null) }
    var carte by remember { mutableStateOf(false) }
    var choisi by remember { mutableStateOf<Happening?>(null) }
    var creer by remember { mutableStateOf(false) }
    var prefs by remember { mutableStateOf(false) }
    // The filter is applied on every recomposition from the full list, so changing filtre needs no
    // reload. For example, filtre = null keeps all happenings, while a category keeps only the
    // matching ones.
    val visibles = happenings.orEmpty().filter { filtre == null || it.category == filtre }
    // The create button goes through guestGate.require with the CreateEvent reason, so whether the
    // wizard opens depends on that gate.
    val guestGate = LocalGuestGate.current

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.happening_happenings), fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.happeningmapandprefs_fermer), tint = Color.White) } },
                actions = {
                    TextButton(onClick = { carte = !carte }) { Text(stringResource(if (carte) R.string.spots_liste else R.string.happening_carte), color = TogezerMint) }
                    IconButton(onClick = { prefs = true }, content = ComposableSingletonsHappeningScreen.settingsIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = Color.White),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { guestGate.require(GuestGateReason.CreateEvent) { creer = true } }, containerColor = TogezerMint, content = ComposableSingletonsHappeningScreen.addIcon)
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The first chip clears the filter and is selected whenever no category is chosen.
                item { FilterChip(selected = filtre == null, onClick = { filtre = null }, label = ComposableSingletonsHappeningScreen.tousLabel) }
                // Tapping the selected category again sets the filter back to null (all). Tapping
                // another category replaces the filter.
                items(HappeningCategory.entries) { c ->
                    FilterChip(selected = filtre == c, onClick = { filtre = if (filtre == c) null else c }, label = { Text("${c.emoji} ${c.labelFR}", fontSize = 12.sp) })
                }
            }
            when {
                // Branch order matters. Loading wins over everything, and the map shows even when
                // visibles is empty. Only the list view falls through to the empty message.
                happenings == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = TogezerMint) }
                carte -> HappeningMap(visibles, onDetails = { choisi = it })
                visibles.isEmpty() -> Column(Modifier.padding(24.dp)) {
                    Text(stringResource(R.string.happening_aucun_happening_a_proximite), color = Color.White, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.happening_sois_le_premier_a), color = OnSurfaceMuted)
                }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed on id, so they keep their identity when a reload or a filter
                    // change reorders the list.
                    items(visibles, key = { it.id }) { h -> HappeningRow(h) { choisi = h } }
                }
            }
        }
    }

    // The detail dialog shows while a happening is chosen. Its own close button also bumps
    // version, because an answer or a cancellation may have changed counts or removed the
    // happening. Dismissing the dialog from outside does not bump it.
    choisi?.let { h ->
        Dialog(onDismissRequest = { choisi = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            HappeningDetail(h, onDismiss = { choisi = null; version++ })
        }
    }
    // Only onCreated bumps version. A plain dismiss closes the wizard and leaves the list as it
    // was.
    if (creer) Dialog(onDismissRequest = { creer = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CreateHappeningWizard(onDismiss = { creer = false }, onCreated = { creer = false; version++ })
    }
    // Closing the preferences does not reload the list.
    if (prefs) Dialog(onDismissRequest = { prefs = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        HappeningPreferencesSheet(onDismiss = { prefs = false })
    }
}

/**
 * Shows one list row: the category emoji, the title, a subtitle of place and date, and at the end
 * either the full label or the yes count, in the category colour.
 */
@Composable
internal fun HappeningRow(h: Happening, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = TogezerDark2) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(h.category.emoji, fontSize = 26.sp)
            Column(Modifier.weight(1f)) {
                Text(h.title, color = Color.White, fontWeight = FontWeight.Bold)
                // Blank parts are dropped before joining. An empty placeName therefore shows the
                // date alone, with no leading separator.
                Text(listOf(h.placeName, dateHappening(h.date)).filter { it.isNotBlank() }.joinToString(" · "), color = OnSurfaceMuted, fontSize = 12.sp)
            }
            // The full label takes precedence over the participant count.
            Text(if (h.isFull) stringResource(R.string.happening_complet) else stringResource(R.string.happening_participants, h.rsvpYes), color = h.category.color, fontSize = 12.sp)
        }
    }
}

/**
 * Le détail d'un happening : ma réponse (oui, peut-être, non ; anonyme si je veux), les photos,
 * les actions (story, Instax, live et annulation pour l'organisateur, signalement pour les autres)
 * et le chat, écouté en direct.
 */
@Composable
internal fun HappeningDetail(h: Happening, onDismiss: () -> Unit) {
    // Relu après chaque réponse, pour son nombre de « oui ».
    var h by remember(h) { mutableStateOf(h) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { FirebaseFirestore.getInstance() }
    val user = FirebaseAuth.getInstance().currentUser
    // An empty moi stands for signed out. That test gates answering, adding photos, reporting and
    // the chat input throughout the detail.
    val moi = user?.uid ?: ""
    // The emptiness check stops a signed-out viewer from matching a happening whose organizerUID
    // is also empty.
    val organisateur = moi.isNotEmpty() && moi == h.organizerUID
    // anonyme and maReponse stay as holders rather than delegated vars, because respondToHappening
    // receives them and writes through them.
    val anonyme = remember { mutableStateOf(false) }
    // The empty string means no answer yet. Otherwise it holds one of the codes yes, maybe or no
    // that the chips compare against.
    val maReponse = remember { mutableStateOf("") }
    // This is a holder because loadPhotoUrls and addHappeningPhoto receive it and fill it.
    val photos = remember { mutableStateOf<List<String>>(emptyList()) }
    var messages by remember { mutableStateOf<List<HappeningChatMessage>>(emptyList()) }
    var texte by remember { mutableStateOf("") }
    var chatAnonyme by remember { mutableStateOf(false) }
    // Names the open sheet: story, instax, live or regarder. Any other non-null value opens the
    // report sheet, and null means none is open.
    var ouvert by remember { mutableStateOf<String?>(null) }
    // A cancelled picker returns a null uri, and nothing is uploaded. The upload uses the h held
    // by the current composition.
    val ajouterPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) scope.launch { addHappeningPhoto(h, uri, photos) } }
    // The organizer's live, when one is running (LiveBroadcastScreen writes liveHlsUrl).
    var live by remember { mutableStateOf<String?>(null) }
    // Keyed on the id rather than on h, so re-reading h after an answer does not fetch the live
    // URL, my answer and the photos again. The three reads run one after another.
    LaunchedEffect(h.id) {
        // A missing or blank liveHlsUrl, or a failed read, leaves live null, and that hides the
        // watch button.
        live = runCatching { db.collection("happenings").document(h.id).get().await().getString("liveHlsUrl") }.getOrNull()?.takeIf { it.isNotBlank() }
        maReponse.value = runCatching { HappeningStore.loadMyRSVP(h.id) }.getOrNull() ?: ""
        loadPhotoUrls(h, photos)
    }
    // The chat listener exists only when chat is enabled. It is tied to the id, so it is set up
    // again for a new id and released when the detail leaves composition.
    if (h.chatEnabled) DisposableEffect(h.id) {
        // Ascending createdAt puts the newest message last. A null snapshot keeps the messages
        // already shown, and a missing createdAt falls back to the current time.
        val reg = db.collection("happenings").document(h.id).collection("chat").orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener { snap, _ ->
                messages = snap?.documents?.map { d ->
                    HappeningChatMessage(d.id, d.getString("uid") ?: "", d.getString("name") ?: "", d.getBoolean("isAnonymous") ?: false,
                        d.getString("text") ?: "", createdAt = d.getTimestamp("createdAt")?.toDate() ?: Date())
                } ?: messages
            }
        // The registration is wrapped as the effect's disposal result.
        ChatListenerDisposable(reg)
    }

    Surface(Modifier.fillMaxSize(), color = BackgroundDark) {
        LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${h.category.emoji} ${h.title}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.happeningmapandprefs_fermer), tint = Color.White) }
                }
                // Uses the same blank-dropping join as the list row.
                Text(listOf(h.placeName, dateHappening(h.date)).filter { it.isNotBlank() }.joinToString(" · "), color = OnSurfaceMuted, fontSize = 13.sp)
                // An anonymous organizer is shown under a fixed label instead of organizerName.
                Text(stringResource(R.string.happening_organise_par, if (h.organizerAnonymous) "Anonyme" else h.organizerName), color = OnSurfaceMuted, fontSize = 12.sp)
                if (h.description.isNotBlank()) Text(h.description, color = Color.White.copy(alpha = 0.85f), modifier = Modifier.padding(top = 6.dp))
                // The full label is added after the count only when the happening is full.
                Text(stringResource(R.string.happening_participants, h.rsvpYes) + if (h.isFull) " · " + stringResource(R.string.happening_complet) else "", color = h.category.color, fontSize = 12.sp)
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("yes" to R.string.happeningmapandprefs_j_y_vais, "maybe" to R.string.happening_peut_etre, "no" to R.string.happening_non).forEach { (r, label) ->
                        FilterChip(selected = maReponse.value == r, enabled = moi.isNotEmpty() && (r != "yes" || !h.isFull || maReponse.value == "yes"),
                            onClick = { scope.launch { runCatching { respondToHappening(h, r, anonyme, maReponse); h = HappeningStore.load(h.id) ?: h } } },
                            label = { Text(stringResource(label)) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The switch only sets the anonymity that the next answer sends. It does not
                    // change an answer already given.
                    Switch(anonyme.value, { anonyme.value = it })
                    Text(stringResource(R.string.happening_repondre_anonymement), color = OnSurfaceMuted, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // The gallery appears only once loadPhotoUrls has filled a non-empty list.
            if (photos.value.isNotEmpty()) item {
                Text(stringResource(R.string.happening_galerie_photos), color = Color.White, fontWeight = FontWeight.Bold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(photos.value) { url ->
                        Box {
                            AsyncImage(url, null, contentScale = ContentScale.Crop, modifier = Modifier.size(90.dp).clip(RoundedCornerShape(10.dp)))
                            // The organizer's remove button drops the URL from the shown list at
                            // once, then passes the remaining list to updatePhotoUrls.
                            if (organisateur) IconButton(onClick = { val reste = photos.value - url; photos.value = reste; scope.launch { updatePhotoUrls(h, reste) } }, modifier = Modifier.align(Alignment.TopEnd).size(24.dp)) {
                                Icon(Icons.Default.Close, stringResource(R.string.pulse_retirer), tint = Color.White)
                            }
                        }
                    }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Watching is offered only to non-organizers and only when a live URL was
                    // found. The organizer gets the broadcast button instead.
                    if (!organisateur && live != null) Button(onClick = { ouvert = "regarder" }) { Text("🔴 Regarder le live") }
                    if (moi.isNotEmpty()) OutlinedButton(onClick = { ajouterPhoto.launch("image/*") }) { Text(stringResource(R.string.coupdecoeur_ajouter_une_photo), color = Color.White) }
                    // The story and print buttons each depend on a feature flag read through the
                    // context.
                    if (FeatureFlags.isEnabled(context, FeatureFlags.Flag.STORY_KIT)) Button(onClick = { ouvert = "story" }, content = ComposableSingletonsHappeningScreen.partagerEnStoryLabel)
                    if (FeatureFlags.isEnabled(context, FeatureFlags.Flag.INSTAX_PRINT)) Button(onClick = { ouvert = "instax" }, content = ComposableSingletonsHappeningScreen.apercuImpressionInstaxLabel)
                    // The organizer gets the live and cancel buttons. Other signed-in users get
                    // the report button, and signed-out viewers get neither.
                    if (organisateur) {
                        OutlinedButton(onClick = { ouvert = "live" }) { Text(stringResource(R.string.action_live_diffusion), color = Color.White) }
                        // cancelHappening is given onDismiss so it can close the detail. Any
                        // exception it throws is caught and ignored.
                        OutlinedButton(onClick = { scope.launch { runCatching { cancelHappening(h, onDismiss) } } }, colors = ButtonDefaults.outlinedButtonColors(contentColor = Error),
                            content = ComposableSingletonsHappeningScreen.annulerLeHappeningLabel)
                    } else if (moi.isNotEmpty()) TextButton(onClick = { ouvert = "signaler" }, content = ComposableSingletonsHappeningScreen.signalerLabel)
                }
            }
            if (h.chatEnabled) {
                item(content = ComposableSingletonsHappeningScreen.chatLabel)
                // This placeholder also shows while the first snapshot has not arrived yet.
                if (messages.isEmpty()) item { Text(stringResource(R.string.happening_aucun_message_sois_le), color = OnSurfaceMuted, fontSize = 12.sp) }
                items(messages, key = { it.id }) { m ->
                    Column {
                        // My own messages are highlighted in mint by comparing their author UID
                        // with moi.
                        Text(m.displayAuthor, color = if (m.authorUID == moi) TogezerMint else OnSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(m.text, color = Color.White)
                    }
                }
                // The input row and the anonymity switch exist only for a signed-in user.
                if (moi.isNotEmpty()) item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(texte, { texte = it }, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.happening_message)) }, singleLine = true)
                        // The label is resolved here because stringResource is composable and
                        // cannot be called inside the semantics lambda.
                        val envoyer = stringResource(R.string.send)
                        // The text is trimmed and the field cleared before sending. A message is
                        // anonymous only if my switch is on and the happening allows it, and the
                        // name falls back to empty. The message list is not touched here; a sent
                        // message appears through the snapshot listener.
                        IconButton(enabled = texte.isNotBlank(), modifier = Modifier.semantics { contentDescription = envoyer }, onClick = {
                            val t = texte.trim(); texte = ""
                            scope.launch { runCatching { sendChatMessage(db, h.id, moi, chatAnonyme && h.chatAnonymousAllowed, user?.displayName ?: "", t) } }
                        }, content = ComposableSingletonsHappeningScreen.sendIcon)
                    }
                    // The anonymity switch is shown only when the happening allows anonymous chat.
                    if (h.chatAnonymousAllowed) Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(chatAnonyme, { chatAnonyme = it })
                        Text(stringResource(R.string.happening_chat_anonyme), color = OnSurfaceMuted, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }

    // One dialog hosts every extra sheet, and each sheet's dismiss sets ouvert back to null.
    if (ouvert != null) Dialog(onDismissRequest = { ouvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The print preview gets the first photo or null, with a replay link built from the
        // happening id. The watch screen falls back to an empty URL, and the else branch covers
        // signaler.
        when (ouvert) {
            "story" -> StoryKitSheet(eventTitle = h.title, eventEmoji = h.category.emoji, eventDate = dateHappening(h.date), onDismiss = { ouvert = null })
            "instax" -> InstaxPreviewSheet(photoUrl = photos.value.firstOrNull(), eventTitle = h.title, eventDate = dateHappening(h.date), replayLink = "togezer://happening/${h.id}", onDismiss = { ouvert = null })
            "live" -> LiveBroadcastScreen(eventTitle = h.title, eventId = h.id, onDismiss = { ouvert = null })
            "regarder" -> LiveWatchScreen(hlsUrl = live ?: "", title = h.title, onDismiss = { ouvert = null })
            else -> ReportSheet(targetType = "happening", targetId = h.id, targetUID = h.organizerUID, onDismiss = { ouvert = null })
        }
    }
}

/** Créer un happening en deux pas : quoi (titre, description, catégorie), puis où et comment. */
@Composable
internal fun CreateHappeningWizard(onDismiss: () -> Unit, onCreated: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fields are holders because createHappening receives all of them and sets creation and cree
    // itself.
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val category = remember { mutableStateOf(HappeningCategory.FUN) }
    val anonyme = remember { mutableStateOf(false) }
    val lieu = remember { mutableStateOf("") }
    val chat = remember { mutableStateOf(true) }
    val chatAnonyme = remember { mutableStateOf(true) }
    // Starts at 10, and the slider keeps it between 1 and 50. The label truncates it, so 12.7
    // shows as 12.
    val rayon = remember { mutableStateOf(10f) }
    // The default date is now plus 86,400,000 ms, which is 24 hours later.
    val quand = remember { mutableStateOf(Date(System.currentTimeMillis() + 86_400_000L)) }
    // While this is true, the publish button is disabled, so a second tap cannot start a second
    // creation.
    val creation = remember { mutableStateOf(false) }
    // Once the happening is created, both steps and the navigation row give way to the success
    // message.
    val cree = remember { mutableStateOf(false) }
    // Step 0 asks what the happening is. Any other value shows the where-and-how step.
    var etape by remember { mutableIntStateOf(0) }

    Surface(Modifier.fillMaxSize(), color = BackgroundDark) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.happening_nouveau), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.happeningmapandprefs_fermer), tint = Color.White) }
            }
            // The created message takes precedence over either step.
            if (cree.value) Text(stringResource(R.string.happening_cree), color = TogezerMint, fontWeight = FontWeight.Bold)
            else if (etape == 0) {
                Text(stringResource(R.string.happening_c_est_quoi_le), color = TogezerMint, fontWeight = FontWeight.Bold)
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsHappeningScreen.titreFieldLabel, singleLine = true)
                OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsHappeningScreen.descriptionFieldLabel, minLines = 2)
                Text(stringResource(R.string.happening_categorie), color = OnSurfaceMuted, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    HappeningCategory.entries.forEach { c -> FilterChip(selected = category.value == c, onClick = { category.value = c }, label = { Text("${c.emoji} ${c.labelFR}", fontSize = 12.sp) }) }
                }
            } else {
                Text(stringResource(R.string.happening_ou), color = TogezerMint, fontWeight = FontWeight.Bold)
                OutlinedTextField(lieu.value, { lieu.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsHappeningScreen.nomDuLieuFieldLabel, singleLine = true)
                Text(stringResource(R.string.happening_quand), color = TogezerMint, fontWeight = FontWeight.Bold)
                // choisirDate receives the holder and writes the chosen date into quand.
                OutlinedButton(onClick = { choisirDate(context, quand) }) { Text(dateHappening(quand.value), color = Color.White) }
                Text(stringResource(R.string.happening_rayon, rayon.value.toInt()), color = OnSurfaceMuted, fontSize = 12.sp)
                Slider(rayon.value, { rayon.value = it }, valueRange = 1f..50f)
                Text(stringResource(R.string.happening_options), color = TogezerMint, fontWeight = FontWeight.Bold)
                // One loop renders the three option switches by pairing each holder with its
                // label.
                listOf(anonyme to R.string.happening_organiser_anonyme, chat to R.string.happening_chat_active, chatAnonyme to R.string.happening_chat_anonyme_autorise).forEach { (etat, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(etat.value, { etat.value = it })
                        Text(stringResource(label), color = Color.White, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
            // Going back keeps what was typed, because every field lives in a holder outside the
            // step branches.
            if (!cree.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (etape > 0) TextButton(onClick = { etape-- }, content = ComposableSingletonsHappeningScreen.retourLabel)
                Spacer(Modifier.weight(1f))
                // Next needs a non-blank title. Publish needs a non-blank place and no creation
                // running. creation is set before the launch, so the button is disabled
                // immediately.
                if (etape == 0) Button(enabled = title.value.isNotBlank(), onClick = { etape++ }, content = ComposableSingletonsHappeningScreen.suivantLabel)
                else Button(enabled = !creation.value && lieu.value.isNotBlank(), onClick = {
                    creation.value = true
                    scope.launch { createHappening(title, description, category, anonyme, lieu, chat, chatAnonyme, rayon, quand, creation, context, cree, onCreated) }
                }) { Text(stringResource(R.string.happening_publier)) }
            }
        }
    }
}
