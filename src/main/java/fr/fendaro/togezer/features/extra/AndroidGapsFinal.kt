/*
 * Four independent Compose screens and cards, sharing the brand palette aliases declared at the
 * top. The first is a place-recommendation chat that posts each message, with recent history, to a
 * help endpoint and appends the reply. The second is a group weather list that reads member ids
 * from Firestore, keeps members with an unexpired presence, coordinates and a name, and fetches
 * weather for each one. The third is a 3-column avatar picker that hands the tapped image URL to
 * its caller. The fourth is a level card that loads level definitions and shows the current level,
 * the progress bar and the points still needed for the next level.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.filled.Close
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.user.NomAffiche
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.features.freemium.NiveauServeur
import fr.fendaro.togezer.features.freemium.Niveaux
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.components.WeatherService
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

// Brand palette. Dark screens use Night as canvas and Dark2 for surface cards,
// accent = mint.
internal val Purple = TogezerMint            // accent identity = mint
private val Teal = TogezerCyan
private val Pink = TogezerPink
private val Yellow = TogezerGold             // achievement accent = gold
private val DarkBg = TogezerNight            // dark canvas
/**
 * Purple and SurfaceBg are internal, so other files in the module can use them; Teal, Pink, Yellow
 * and DarkBg are private to this file.
 */
internal val SurfaceBg = TogezerDark2        // dark surface-cards

// ===================== RECO CHAT =====================
@Composable
fun RecoChatScreen(onDismiss: () -> Unit) {
    // The scope follows the composition, so a request still in flight is cancelled when the chat
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Each new message replaces the list with a new one instead of mutating it, which is what
    // makes Compose see the change and recompose.
    var messages by remember { mutableStateOf(listOf<RecoMessage>()) }
    var text by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    Column(Modifier.fillMaxSize().background(DarkBg)) {
        // Header
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, "Fermer", tint = Color.White) }
            Spacer(Modifier.weight(1f))
            Text("\uD83D\uDCAC Reco lieux", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The fixed 48dp spacer matches the close button's width, so the two weighted spacers
            // keep the title centred.
            Spacer(Modifier.weight(1f)); Spacer(Modifier.width(48.dp))
        }
        // Chat messages
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The prompt line shows only until the first message is sent.
            if (messages.isEmpty()) {
                item { Text("Qu'est-ce qui te ferait plaisir ?", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp)) }
            }
            // The bubble renderer gets role/content pairs, and each row is keyed by message id and
            // typed by role through the selectors passed below, so rows keep their identity as the
            // list grows.
            val bulle = RecoChatItem(messages.map { it.role to it.content })
            items(messages.size, key = RecoChatItemsKey({ it.id }, messages), contentType = RecoChatItemsContentType({ it.role }, messages)) { i -> with(bulle) { invoke(i) } }
            // While a request is pending, a spinner is the last item of the list.
            if (loading) item { androidx.compose.material3.CircularProgressIndicator(Modifier.padding(8.dp), color = Purple) }
        }
        // Input bar: single-line text field and mint send button on the Night bar.
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .background(TogezerNight)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            androidx.compose.material3.TextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Un lieu, une envie…", color = Color.White.copy(alpha = 0.3f)) },
                singleLine = true,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                colors = androidx.compose.material3.TextFieldDefaults.colors(
                    focusedContainerColor = Color.White.copy(alpha = 0.07f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.07f),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color.White,
                ),
            )
            // Sending needs non-blank trimmed text and no request in flight; otherwise the button
            // is disabled.
            val canSend = text.trim().isNotEmpty() && !loading
            IconButton(
                onClick = {
                    val t = text.trim(); if (t.isEmpty() || loading) return@IconButton
                    messages = messages + RecoMessage(java.util.UUID.randomUUID().toString(), "user", t); text = ""; loading = true
                    scope.launch {
                        try {
                        // Only the last 10 messages, including the one just added, are sent. For
                        // example, with 14 messages, entries 5 to 14 go out as role/content
                        // objects.
                        val history = messages.takeLast(10).map { JSONObject().put("role", it.role).put("content", it.content) }
                        // The new text is sent twice: tagged in "message", and untagged as the
                        // last history entry. Language and platform are fixed values.
                        val body = JSONObject().put("message", "[RECO LIEUX] $t").put("conversationHistory", JSONArray(history)).put("lang", "fr").put("platform", "android")
                        // getOrThrow turns a failed result into an exception, so a network failure
                        // lands in the catch below.
                        val json = TogezerApi.post("/api/help", body).getOrThrow()
                        // If the response has no "reply" field, a fixed apology is shown instead.
                        messages = messages + RecoMessage(java.util.UUID.randomUUID().toString(), "assistant", json.optString("reply", "Désolé, pas de réponse."))
                        } catch (_: Exception) { messages = messages + RecoMessage(java.util.UUID.randomUUID().toString(), "assistant", "Erreur réseau.") }
                        // This runs after both success and failure. The list always holds at least
                        // the user message here, so the scroll index is never negative.
                        loading = false; listState.animateScrollToItem(messages.size - 1)
                    }
                },
                enabled = canSend,
            ) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.ArrowUpward, "Envoyer", tint = if (text.trim().isNotEmpty()) Purple else Color.White.copy(alpha = 0.15f)) }
        }
    }
}

// ===================== BAND WEATHER =====================
@Composable
fun BandWeatherScreen(groupId: String, memberNames: List<String>, onDismiss: () -> Unit) {
    // Each entry is a string map with the keys uid, name, temp, icon and city, built in the loop
    // below.
    var weather by remember { mutableStateOf(listOf<Map<String, String>>()) }
    // Loading starts as true, so the spinner shows until the first fetch finishes or fails.
    var loading by remember { mutableStateOf(true) }

    // The effect is keyed on groupId, so a new group cancels the running load and starts over.
    LaunchedEffect(groupId) {
        // Results are gathered locally and assigned once, so the list appears complete rather than
        // row by row.
        val items = mutableListOf<Map<String, String>>()
        try {
            val db = com.google.firebase.firestore.FirebaseFirestore.getInstance()
            val group = db.collection("groups").document(groupId).get().await()
            // A missing or non-list memberUIDs field gives an empty list, and any non-string
            // element is dropped.
            val uids = (group.get("memberUIDs") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            // Public profiles are loaded once for all members, then looked up by uid in the loop.
            val publics = ProfilsPublics.charger(uids)
            // Members are handled one after another, each waiting for its presence read and then
            // its weather fetch; the output keeps the memberUIDs order.
            for (uid in uids) {
                // A member whose presence can't be read is skipped.
                val presence = runCatching { db.collection("presences").document(uid).get().await() }.getOrNull() ?: continue
                val expiresAt = presence.getTimestamp("expiresAt")
                // A presence whose expiresAt is in the past is skipped; a presence with no
                // expiresAt counts as current.
                if (expiresAt != null && expiresAt < com.google.firebase.Timestamp.now()) continue
                // Both latitude and longitude are required; a member missing either one is
                // skipped.
                val lat = presence.getDouble("latitude") ?: continue
                val lon = presence.getDouble("longitude") ?: continue
                // The name comes from the public profile first, then from the presence
                // displayName; if both are blank, the member is dropped on the next line.
                val name = NomAffiche.`public`(publics[uid]).ifBlank { presence.getString("displayName") ?: "" }
                if (name.isBlank()) continue
                val w = WeatherService.fetch(lat, lon) ?: continue
                // The temperature is stored as text, and the weather description is stored under
                // "city", which the card shows as its subtitle.
                items.add(mapOf("uid" to uid, "name" to name, "temp" to "${w.temp}", "icon" to w.emoji, "city" to w.description))
            }
            weather = items
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a groupId change or leaving the screen stops the effect;
            // loading is then not reset.
            throw e
        } catch (_: Exception) {}
        loading = false
    }

    Column(Modifier.fillMaxSize().background(DarkBg).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, stringResource(R.string.close), tint = Color.White) }
            Text("🌤️ Météo de la bande", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        if (loading) { CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = Yellow) }
        else {
            weather.forEach { entry ->
                Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp), color = Yellow.copy(alpha = 0.06f)) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(entry["icon"] ?: "🌤️", fontSize = 28.sp)
                        AvatarUID(entry["uid"], entry["name"], 30.dp, Yellow)
                        Column(Modifier.weight(1f)) {
                            Text(entry["name"] ?: "", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(entry["city"] ?: "", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
                        }
                        Text("${entry["temp"]}°C", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}

// ===================== AVATAR LIBRARY =====================
@Composable
fun AvatarLibraryScreen(onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // The 12 URLs differ only by the index 1 to 12. They are remembered, so the list is built once
    // while the screen stays composed.
    val avatars = remember { (1..12).map { "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.firebasestorage.app/o/avatar-library%2Favatar_${it}.png?alt=media" } }
    // Splitting into rows of 3 gives 4 full rows for 12 avatars. A shorter last row would have
    // wider cells, because each cell takes an equal weight of its row.
    val grid = avatars.chunked(3)
    Column(Modifier.fillMaxSize().background(DarkBg).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, "Fermer", tint = Color.White) }
            Text("🎭 Bibliothèque d'avatars", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text("Choisis un avatar prêt à l'emploi", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
        Spacer(Modifier.height(16.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(grid) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { url ->
                        Surface(Modifier.weight(1f).aspectRatio(1f).clickable { onSelect(url) }, shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.04f)) {
                            coil.compose.AsyncImage(url, "Avatar", Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
                        }
                    }
                }
            }
        }
    }
}

// ===================== EXPERIENCE LEVEL =====================
@Composable
fun ExperienceLevelCard(points: fr.fendaro.togezer.data.user.UserPoints) {
    // English level labels are used only when the locale_code resource is "en".
    val isEn = androidx.compose.ui.res.stringResource(R.string.locale_code) == "en"
    var niveaux by remember { mutableStateOf<List<NiveauServeur>>(emptyList()) }
    // With the Unit key, the levels load once per entry into composition; until then niveaux is
    // empty.
    LaunchedEffect(Unit) { niveaux = Niveaux.charger() }
    // When Niveaux.actuel returns null, the card draws nothing. Setting niveaux later triggers a
    // recomposition that may draw it.
    val current = Niveaux.actuel(niveaux, points.niveau) ?: return
    val next = Niveaux.suivant(niveaux, points.niveau)
    // The progress value is passed to the indicator as a lambda and is computed from the level
    // list, the current level and the points earned.
    val progress = Niveaux.progression(niveaux, points.niveau, points.gagne)

    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Purple.copy(alpha = 0.08f)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(current.emoji, fontSize = 28.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(androidx.compose.ui.res.stringResource(R.string.niveau_titre, current.niveau, current.libelle(isEn)), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text(androidx.compose.ui.res.stringResource(R.string.points_gagnes, points.gagne), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            // A null next level means the user is on the highest level, so the maximum-level label
            // replaces the progress bar.
            if (next != null) {
                Spacer(Modifier.height(12.dp))
                androidx.compose.material3.LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)), color = Purple, trackColor = Color.White.copy(alpha = 0.08f))
                Spacer(Modifier.height(4.dp))
                // The points still needed are the next level's seuil minus the points earned. For
                // example, a seuil of 500 with 320 earned shows 180.
                Text(androidx.compose.ui.res.stringResource(R.string.niveau_vers, next.seuil - points.gagne, next.emoji, next.libelle(isEn)), color = Color.White.copy(alpha = 0.35f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            } else {
                Spacer(Modifier.height(8.dp))
                Text(androidx.compose.ui.res.stringResource(R.string.niveau_maximum), color = Yellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
