/*
 * Provides three Compose pieces for an event: a live emoji reaction strip, a memory screen with
 * event stats and an AI recap, and a screen that sends typed text to the backend to be parsed into
 * a VoiceEventIntent. Firestore listeners and one-shot reads fill remembered state, and changes to
 * that state trigger recomposition. Backend calls run in the composable's coroutine scope, and
 * each one sets a busy flag before it starts and clears it after. genererRecap reads the event's
 * participants, posts a prompt, and merges the answer into events/{id}/memory/main, which
 * EventMemoryScreen reads back the next time it is launched. Small helpers format ISO datetimes
 * and draw stat cards and result rows.
 */
package fr.fendaro.togezer.features.detail

import android.util.Log
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

// ============================================================================
// 1. EventReactionBar — Bandeau de réactions live
// ============================================================================

val REACTION_OPTIONS = listOf(
    ReactionOption("❤️", "J'adore"),
    ReactionOption("😂", "Ça me fait rire"),
    ReactionOption("🎉", "Ça se fête"),
    ReactionOption("😮", "Waouh"),
    ReactionOption("🔥", "Chaud !"),
)

@Composable
fun EventReactionBar(eventId: String) {
    // The scope is tied to this composable, so any coroutine launched from a chip is cancelled
    // when the bar leaves composition.
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // These two holders are handed as objects to the item builder, not as values, so each chip
    // reads the latest snapshot without the row being rebuilt.
    val myReactions = remember { mutableStateOf(setOf<String>()) }
    val globalCounts = remember { mutableStateOf(emptyMap<String, Int>()) }

    // Listener live sur events/{eventId}/liveReactions
    DisposableEffect(eventId) {
        // The listener is keyed on eventId: when the id changes, the old registration is disposed
        // and a new one is attached to the new event's liveReactions subcollection.
        val reg = db.collection("events").document(eventId)
            .collection("liveReactions")
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Both the count map and the set of my emojis are rebuilt from scratch on every
                // snapshot, so removed documents disappear from the counts as well as added ones
                // appearing.
                val counts = mutableMapOf<String, Int>()
                val mine = mutableSetOf<String>()
                for (doc in snap.documents) {
                    // A document without an emoji field is skipped entirely; it counts for no chip
                    // and never marks one as mine.
                    val emoji = doc.getString("emoji") ?: continue
                    // Each document counts as one reaction, so three documents with emoji "🔥" give
                    // counts["🔥"] = 3, whoever wrote them.
                    counts[emoji] = (counts[emoji] ?: 0) + 1
                    // My reactions are found by comparing each document's userUID with the current
                    // user's uid captured when this composable ran.
                    if (doc.getString("userUID") == uid) mine += emoji
                }
                // A null snapshot (the error case) returns early, so the last good counts stay on
                // screen instead of being cleared.
                globalCounts.value = counts
                myReactions.value = mine
            }
        // Removing the registration on dispose stops Firestore from pushing snapshots into state
        // that is no longer shown.
        onDispose { reg.remove() }
    }

    // Each chip is an EventReactionBarItem: a tap adds or removes my reaction (EventReactionBarClick).
    LazyRow(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The chip count is REACTION_OPTIONS.size, and each index is passed to the builder, which
        // receives the option list together with the uid, scope, db and both state holders.
        items(REACTION_OPTIONS.size, itemContent = EventReactionBarItem(REACTION_OPTIONS, uid, scope, db, eventId, myReactions, globalCounts)
            as @Composable LazyItemScope.(Int) -> Unit)
    }
}

// ============================================================================
// 2. EventMemoryScreen — Souvenir de l'événement et récap IA
// ============================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventMemoryScreen(
    eventId: String,
    eventTitle: String,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // recap stays null until a stored or freshly generated text exists, and the list below picks
    // between showing it and showing the generate button on that null check.
    var recap by remember { mutableStateOf<String?>(null) }
    var participantCount by remember { mutableIntStateOf(0) }
    var yesCount by remember { mutableIntStateOf(0) }
    var chatCount by remember { mutableIntStateOf(0) }
    var isGenerating by remember { mutableStateOf(false) }

    // Charger la mémoire si elle existe
    LaunchedEffect(eventId) {
        // Firestore stores whole numbers as Long, so each counter is read with getLong, defaulted
        // to 0 when the field is missing, and narrowed to Int.
        try {
            val doc = FirebaseFirestore.getInstance()
                .collection("events").document(eventId)
                .collection("memory").document("main")
                .get().await()
            // When no memory document exists yet, every value keeps its initial default: recap
            // null and all counters 0.
            if (doc.exists()) {
                recap = doc.getString("recap")
                participantCount = (doc.getLong("participantCount") ?: 0L).toInt()
                yesCount = (doc.getLong("yesCount") ?: 0L).toInt()
                chatCount = (doc.getLong("chatCount") ?: 0L).toInt()
            }
        } catch (e: CancellationException) {
            // CancellationException is rethrown so that leaving the screen or changing eventId
            // really stops the read; any other failure is swallowed and the defaults stay in
            // place.
            throw e
        } catch (_: Exception) {}
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                actions = { IconButton(onClick = onDismiss) { Text("←", fontSize = 18.sp) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground),
            )
        },
        containerColor = BackgroundDark,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎬", fontSize = 56.sp)
                    Text(
                        eventTitle,
                        color = OnBackground,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Stats
            item {
                // Each card gets weight(1f), so the three cards split the row width evenly
                // whatever their text length.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatCard("👥", participantCount.toString(), "Invités", Modifier.weight(1f))
                    StatCard("✓", yesCount.toString(), "Présents", Modifier.weight(1f))
                    StatCard("💬", chatCount.toString(), "Messages", Modifier.weight(1f))
                }
            }

            // Récap IA
            if (recap != null) {
                // This branch is only composed while recap is non-null, which is what the recap!!
                // below relies on.
                item {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = Color.White.copy(alpha = 0.04f),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text("Récap IA ✨", color = TogezerViolet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            Text(recap!!, color = OnBackground.copy(alpha = 0.8f), fontSize = 14.sp, lineHeight = 20.sp)
                            // Copie pour partage : titre et récap dans le presse-papiers.
                            TextButton(onClick = {
                                (ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                                    .setPrimaryClip(android.content.ClipData.newPlainText("souvenir", "🎬 $eventTitle\n\n$recap"))
                                Toast.makeText(ctx, "Copié ✓", Toast.LENGTH_SHORT).show()
                            }, content = fr.fendaro.togezer.features.memory.CopyToShareButtonContent)
                        }
                    }
                }
            } else {
                // Générer le récap à la demande
                item {
                    Button(
                        onClick = {
                            scope.launch {
                                // isGenerating disables the button and swaps its label for a
                                // spinner, so a second tap cannot start a parallel generation.
                                isGenerating = true
                                // A non-null map fills recap, which makes the next recomposition
                                // show the recap card in place of this button; a null result only
                                // shows a toast, so the user can tap again.
                                genererRecap(eventId, eventTitle)?.let { m ->
                                    recap = m["recap"] as String
                                    // These casts match what genererRecap puts in its map:
                                    // participants.size and the yes count, both Int. chatCount
                                    // keeps whatever was loaded from Firestore.
                                    participantCount = (m["participantCount"] as Int); yesCount = (m["yesCount"] as Int)
                                } ?: Toast.makeText(ctx, "Récap indisponible, réessaie.", Toast.LENGTH_SHORT).show()
                                // The flag is cleared on both the success and the null path,
                                // because neither branch returns early from the coroutine.
                                isGenerating = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                        enabled = !isGenerating,
                    ) {
                        if (isGenerating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
                            )
                        } else {
                            Text("✨ Générer le récap IA", color = Color.White)
                        }
                    }
                }
            }

            item { Spacer(Modifier.height(8.dp)) }
            item { TextButton(onClick = onDismiss, content = fr.fendaro.togezer.features.memory.RetourButtonContent) }
        }
    }
}

/**
 * Récap IA d'un événement : POST /api/memory/generate-recap sur son titre et ses réponses, gardé dans
 * events/{id}/memory/main ; null si le backend ne répond pas.
 */
internal suspend fun genererRecap(eventId: String, eventTitle: String): Map<String, Any>? {
    // Reading or casting the participants can fail. runCatching and orEmpty turn any such failure
    // into an empty list, so the recap is still requested with zero guests.
    val db = FirebaseFirestore.getInstance()
    val participants = runCatching { db.collection("events").document(eventId).get().await().get("participants") as? List<*> }
        .getOrNull().orEmpty().filterIsInstance<Map<*, *>>()
    // Only entries whose rsvp field is exactly "yes" count as present; for example, three
    // participants with rsvp yes, no and yes give oui = 2.
    val oui = participants.count { it["rsvp"] == "yes" }
    // The prompt lists the title, the guest and present counts, and the participants' names.
    // Entries without a string name are dropped, and "non précisés" is used when no names are
    // left.
    val prompt = "Rédige le récap de cet événement Togezer en français, 3-4 phrases maximum.\n" +
        "Événement : $eventTitle\nInvités : ${participants.size}, présents : $oui\n" +
        "Participants : ${participants.mapNotNull { it["name"] as? String }.joinToString(", ").ifBlank { "non précisés" }}\n"
    // A failed request, a missing recap field or a blank recap all end up null, and the function
    // returns null before anything is written.
    val texte = TogezerApi.post("/api/memory/generate-recap", JSONObject().put("prompt", prompt)).getOrNull()
        ?.optString("recap")?.ifBlank { null } ?: return null
    // generatedAt is a server timestamp sentinel, resolved by Firestore on write. The returned map
    // still holds the sentinel, not a date.
    val memoire = mapOf<String, Any>("recap" to texte, "participantCount" to participants.size, "yesCount" to oui, "generatedAt" to FieldValue.serverTimestamp())
    // The write merges into any existing memory document. A failed write is ignored, so the caller
    // still gets the recap even if it was not stored.
    runCatching { db.collection("events").document(eventId).collection("memory").document("main").set(memoire, SetOptions.merge()).await() }
    return memoire
}

@Composable
private fun StatCard(emoji: String, value: String, label: String, modifier: Modifier) {
    // The modifier comes from the caller, which is how the weight set in the stats row reaches
    // this Surface.
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.04f)) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 18.sp)
            Text(value, color = OnBackground, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(label, color = OnSurfaceMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Only the first two characters of the icon code are matched, so "10d" and "10n" both give 🌦️; any
 * unknown or too-short code falls back to 🌤️.
 */
private fun weatherEmoji(icon: String): String = when (icon.take(2)) {
    "01" -> "☀️"; "02" -> "⛅"; "03" -> "☁️"; "04" -> "☁️"
    "09" -> "🌧️"; "10" -> "🌦️"; "11" -> "⛈️"; "13" -> "❄️"
    "50" -> "🌫️"; else -> "🌤️"
}

// ============================================================================
// 3. VoiceIntentScreen — Création d'événement par la voix
// ============================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceIntentScreen(
    onDismiss: () -> Unit,
    onIntentParsed: (VoiceEventIntent) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var transcript by remember { mutableStateOf("") }
    // parsedIntent holds the last successful parse; a later failed parse leaves it, and the result
    // card, unchanged.
    var parsedIntent by remember { mutableStateOf<VoiceEventIntent?>(null) }
    var showIntent by remember { mutableStateOf(false) }
    var isParsing by remember { mutableStateOf(false) }

    // Declared inside the composable so it can read and write the remembered state and launch on
    // this screen's scope.
    fun parseVoice() {
        // Blank input returns before the busy flag is set; the button is also disabled while the
        // text is blank.
        if (transcript.isBlank()) return
        scope.launch {
            isParsing = true
            // The current time is sent as an ISO-8601 string with its UTC offset, next to the
            // transcript and the fixed language code.
            val body = JSONObject()
                .put("transcript", transcript)
                .put("lang", "fr")
                .put("now", OffsetDateTime.now().toString())
            // onSuccess and onFailure run inline on the returned result, so the busy flag below is
            // cleared only after one of them has finished.
            TogezerApi.post("/intent/parse-event", body)
                .onSuccess { data ->
                    val intent = data.optJSONObject("intent") ?: run {
                        // A response without an intent object logs a warning, shows a "not
                        // understood" toast and leaves the previous result in place.
                        Log.w("VoiceIntent", "🟥 parse-event : reponse sans intent"); Toast.makeText(ctx, ctx.getString(fr.fendaro.togezer.R.string.tier3_voix_rien_compris), Toast.LENGTH_LONG).show(); return@onSuccess
                    }
                    // A missing or blank summary is treated like a missing intent, because the
                    // summary becomes the title and an intent without a title is not shown.
                    val summary = intent.optString("summary").ifBlank { null }
                    if (summary == null) {
                        Log.w("VoiceIntent", "🟥 parse-event : reponse sans intent"); Toast.makeText(ctx, ctx.getString(fr.fendaro.togezer.R.string.tier3_voix_rien_compris), Toast.LENGTH_LONG).show(); return@onSuccess
                    }
                    // The datetime string is split into display text; a missing datetime gives two
                    // empty strings, so no date or time row is shown.
                    val (date, time) = dateEtHeure(intent.optString("datetime"))
                    parsedIntent = VoiceEventIntent(
                        title = summary,
                        date = date,
                        time = time,
                        place = intent.optString("location"),
                        description = intent.optString("category"),  // catégorie comme description
                    )
                }
                .onFailure { err ->
                    Log.w("VoiceIntent", "🟥 parse-event : ${err.message}")
                    // A network or server failure shows its message in a short toast; parsedIntent
                    // is not touched.
                    Toast.makeText(ctx, "Erreur: ${err.message}", Toast.LENGTH_SHORT).show()
                }
            // Reached after either branch, so the spinner stops and the button is enabled again
            // whatever the outcome.
            isParsing = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = { IconButton(onClick = onDismiss) { Text("←", fontSize = 18.sp) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground),
            )
        },
        containerColor = BackgroundDark,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Text("🎙️ Décris ton événement", color = OnBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            item {
                // Champ texte pour la saisie vocale
                Surface(shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.06f)) {
                    // The text is edited directly into transcript, and every keystroke
                    // re-evaluates the button's enabled state and gradient.
                    TextField(
                        value = transcript,
                        onValueChange = { transcript = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                        placeholder = { Text("Ex : dîner vendredi à 20h", color = OnSurfaceMuted) },
                        maxLines = 4,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = OnBackground,
                            unfocusedTextColor = OnBackground,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = TogezerViolet,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                }
            }

            item {
                // Bouton analyser
                Button(
                    onClick = { parseVoice() },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = transcript.isNotBlank() && !isParsing,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // The gradient is drawn on a Box because the Button's own container colour is
                    // transparent; it turns violet to pink once the text is not blank.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.linearGradient(
                                    if (transcript.isNotBlank()) listOf(TogezerViolet, TogezerPink)
                                    else listOf(Color.White.copy(alpha = 0.05f), Color.White.copy(alpha = 0.05f))
                                ),
                                RoundedCornerShape(14.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isParsing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
                            )
                        } else {
                            Text("✨ Analyser avec l'IA", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Résultat
            parsedIntent?.let { vi ->
                item {
                    Text("Résultat", color = OnSurfaceMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                item {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = TogezerViolet.copy(alpha = 0.08f),
                    ) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each row is shown only when its field is not blank. org.json's
                            // optString gives "" for missing keys, so missing fields are simply
                            // left out.
                            if (vi.title.isNotBlank()) IntentRow("📅", "Titre", vi.title)
                            if (vi.date.isNotBlank()) IntentRow("📆", "Date", vi.date)
                            if (vi.time.isNotBlank()) IntentRow("🕐", "Heure", vi.time)
                            if (vi.place.isNotBlank()) IntentRow("📍", "Lieu", vi.place)
                            if (vi.description.isNotBlank()) IntentRow("📝", "Description", vi.description)
                        }
                    }
                }
                item {
                    // The intent is handed to the caller before the screen closes itself, so the
                    // caller gets the value while this screen is still composed.
                    Button(
                        onClick = { 
                            onIntentParsed(vi)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
                    ) {
                        Text("✓ Ajouter")
                    }
                }
            }

            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}

/** Décompose un datetime ISO-8601 en ("vendredi 3 avril", "20:30"). */
private fun dateEtHeure(iso: String): Pair<String, String> {
    // A blank input returns two empty strings, which the result card then hides.
    if (iso.isBlank()) return "" to ""
    val dt = try {
        // toLocalDateTime keeps the wall-clock time written in the string, with no shift to the
        // device zone, so "…T20:30+02:00" still shows 20:30.
        OffsetDateTime.parse(iso).toLocalDateTime()
    } catch (_: Throwable) {
        // A string without an offset is tried as a plain local datetime. If that also fails, for
        // example on a date with no time part, the raw string is returned as the date and the time
        // is left empty.
        try { LocalDateTime.parse(iso) } catch (_: Throwable) { return iso to "" }
    }
    // Weekday and month names follow the device locale, so a French device gives text like
    // "vendredi 3 avril".
    val date = dt.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.getDefault()))
    // Exact midnight is taken as "no time given": "…T00:00" gives an empty time string, while
    // "…T00:15" gives "00:15".
    val time = if (dt.hour != 0 || dt.minute != 0) dt.format(DateTimeFormatter.ofPattern("HH:mm")) else ""
    return date to time
}

@Composable
private fun IntentRow(emoji: String, label: String, value: String) {
    // Rows are aligned to the top, so a long value that wraps starts level with its emoji and
    // label.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(emoji, fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        Text("$label : ", fontSize = 13.sp, color = OnSurfaceMuted)
        Text(value, fontSize = 13.sp, color = OnBackground, fontWeight = FontWeight.SemiBold)
    }
}
