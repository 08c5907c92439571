/*
 * Shows one event's shared story: a scrollable timeline of text and photo moments from several
 * authors, plus an optional generated story split into chapters. SplitStoryScreen keeps all screen
 * state in Compose state holders and hands setter lambdas for them to fetchAll and to the upload,
 * save and generate helpers, which report results by calling those setters. On first composition
 * fetchAll requests the moments and then the story, and only then clears the loading flag that
 * hides everything behind a spinner. Once a story exists, the header toggle switches the body
 * between the timeline and the chapter view.
 */
package fr.fendaro.togezer.features.splitstory

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs

/**
 * Private aliases for theme colours: BG paints the spinner screen and the main column, and Purple
 * is the accent for the spinner, buttons, focused field and chapter labels.
 */
private val BG = TogezerNight
private val Purple = TogezerPink

/**
 * Composable for one event's story screen; every helper call runs in scope, which is cancelled
 * when this composable leaves composition.
 */
@Composable
fun SplitStoryScreen(eventId: String) {
    val scope = rememberCoroutineScope()
    // Moments in server order as raw JSON objects, read through their "authorName", "type" and
    // "content" keys.
    var moments by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Null until a story arrives; while null, the header toggle is hidden and the chapter view
    // cannot show.
    var story by remember { mutableStateOf<JSONObject?>(null) }
    var authorCount by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // When true and a story exists, the body shows chapters instead of the timeline cards.
    var showTimeline by remember { mutableStateOf(false) }
    var generating by remember { mutableStateOf(false) }
    // Whether the text field is open; only the Écrire button opens it, and closing it through the
    // save helper's setter also clears prompt.
    var writing by remember { mutableStateOf(false) }
    var prompt by remember { mutableStateOf("") }
    var uploading by remember { mutableStateOf(false) }
    // An empty string means no message; any non-empty value is shown as a banner and cleared by
    // the effect below.
    var toast by remember { mutableStateOf("") }
    val context = LocalContext.current

    // Load data
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition; a changed eventId
        // on the same instance does not start another fetch. The trailing lambda is the loading
        // setter.
        fetchAll(eventId, { moments = it; }, { authorCount = it; }, { story = it; }) { loading = it; }
    }
    // Restarts whenever toast changes, so a new message cancels the old timer and gets its own
    // full 2.5 seconds; clearing to "" relaunches it, but the empty check ends it at once.
    LaunchedEffect(toast) { if (toast.isNotEmpty()) { delay(2500); toast = "" } }

    // GetContent returns null when the picker is dismissed, and then nothing is uploaded;
    // otherwise the uri goes to uploadPhoto with setters for the upload flag, toast, moments,
    // author count, story and loading.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            uploadPhoto(eventId, uri, context, { uploading = it }, { toast = it }, { moments = it }, { authorCount = it }, { story = it }, { loading = it })
        }
    }

    // While loading is true, only a centred spinner is drawn, so the header and actions cannot be
    // reached until fetchAll finishes.
    if (loading) { Box(Modifier.fillMaxSize().background(BG), Alignment.Center) { CircularProgressIndicator(color = Purple) } }
    else Column(Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        // Header
        Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("📖", fontSize = 40.sp)
            Text("Récit Multi-Voix", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Each tap flips showTimeline; with it true the label reads Timeline, and with it
            // false it offers to show the story.
            if (story != null) Surface(Modifier.padding(top = 8.dp).clickable { showTimeline = !showTimeline }, shape = RoundedCornerShape(10.dp), color = Color.White.copy(0.1f)) {
                Text(if (showTimeline) "📋 Timeline" else "📖 Voir le récit", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White.copy(0.8f), fontSize = 13.sp)
            }
        }

        // The banner shows the current toast message, centred under the header.
        if (toast.isNotEmpty()) Surface(Modifier.padding(horizontal = 60.dp, vertical = 8.dp).align(Alignment.CenterHorizontally), shape = RoundedCornerShape(20.dp), color = TogezerMint.copy(alpha = 0.9f)) {
            Text(toast, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        // Action buttons
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(Modifier.clickable { writing = true }, shape = RoundedCornerShape(10.dp), color = Color.White.copy(0.08f)) { Text("📝 Écrire", Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            // Opens the system content picker filtered to image MIME types; the chosen item
            // arrives in the launcher callback above.
            Surface(Modifier.clickable { launcher.launch("image/*") }, shape = RoundedCornerShape(10.dp), color = Color.White.copy(0.08f)) { Text("📸 Photo", Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }

        // Text input
        if (writing) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), placeholder = { Text("Racontez votre histoire…", color = Color.White.copy(0.3f)) }, shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(unfocusedTextColor = Color.White, focusedTextColor = Color.White, unfocusedBorderColor = Color.Transparent, focusedBorderColor = Purple, unfocusedContainerColor = Color.White.copy(0.08f), focusedContainerColor = Color.White.copy(0.1f), cursorColor = Purple))
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The prompt is passed as a getter lambda, so saveAndGenerate reads the text
                    // at the moment it calls it, not a copy taken on click. Its writing setter
                    // also empties prompt whenever it closes the field. The button stays disabled
                    // while prompt is blank or only whitespace.
                    Button({ scope.launch { saveAndGenerate(context, { uploading = it }, eventId, { prompt }, { writing = it; if (!it) prompt = "" }, { toast = it }, { moments = it }, { authorCount = it }, { story = it }, { loading = it }) } }, enabled = prompt.isNotBlank(), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) { Text("📖 Générer le récit", fontWeight = FontWeight.Bold) }
                    // Cancel only hides the field; prompt keeps its text, so reopening the field
                    // shows the draft again.
                    OutlinedButton({ writing = false }, shape = RoundedCornerShape(10.dp)) { Text("Annuler") }
                }
            }
        }

        // With no moments this placeholder takes precedence over everything else, even when a
        // story exists and showTimeline is true.
        if (moments.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Aucun moment capturé", color = Color.White.copy(0.5f))
            }
        } else if (showTimeline && story != null) {
            // Story view
            val s = story!!
            Column(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(s.optString("title"), Modifier.padding(horizontal = 20.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            // optJSONArray gives null for a missing or non-array "chapters", and then only the
            // title shows; optString turns missing titles and narratives into empty text.
            val chapters = s.optJSONArray("chapters")
            if (chapters != null) for (i in 0 until chapters.length()) {
                val ch = chapters.getJSONObject(i)
                Surface(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), shape = RoundedCornerShape(14.dp), color = Color.White.copy(0.06f)) {
                    Column(Modifier.padding(16.dp)) {
                        // Chapters are numbered from their array position, so index 0 shows
                        // CHAPITRE 1.
                        Text("CHAPITRE ${i+1}", color = Purple, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        Text(ch.optString("title"), Modifier.padding(top = 6.dp, bottom = 8.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(ch.optString("narrative"), color = Color.White.copy(0.7f), fontSize = 14.sp, lineHeight = 22.sp)
                    }
                }
            }
        } else {
            // Timeline cards
            if (moments.size >= 2) Button({ scope.launch { generateStory({ generating = it }, eventId, { story = it }, { showTimeline = it }) } }, Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).height(48.dp), enabled = !generating, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                // This generate button appears only with two or more moments and is disabled while
                // generating is true; generateStory receives setters for that flag, the story and
                // showTimeline.
                Text(if (generating) "⏳ L'IA écrit..." else "🪄 Générer le Récit", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }

            val colors = listOf(Purple, TogezerGold, TogezerCyan, TogezerMint, TogezerPink)
            moments.forEachIndexed { idx, m ->
                val author = m.optString("authorName").ifEmpty { "Quelqu'un" }
                // The colour comes from the author name's hash, so every card by the same name
                // gets the same colour; a hash of 12, for example, gives 12 % 5 = 2, which is
                // TogezerCyan. Moments with no name fall back to Quelqu'un and share one colour.
                val color = colors[abs(author.hashCode()) % colors.size]
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Spine
                    Column(Modifier.width(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(12.dp).background(color, CircleShape))
                        // The connecting line is drawn under every dot except the last moment's,
                        // so the spine ends at the final card.
                        if (idx < moments.size - 1) Box(Modifier.width(2.dp).height(52.dp).background(Color.White.copy(0.1f)))
                    }
                    Spacer(Modifier.width(12.dp))
                    // Card
                    Column(Modifier.weight(1f).padding(bottom = 8.dp)) {
                        Text(author, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Only the "text" and "photo" types get a body, and any other type shows
                        // just the author name; for photos, content is handed to Coil's AsyncImage
                        // as the image source.
                        when (m.optString("type")) {
                            "text" -> Surface(Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(10.dp), color = Color.White.copy(0.06f)) {
                                // Text moments are wrapped in French guillemets.
                                Text("« ${m.optString("content")} »", Modifier.padding(12.dp), color = Color.White.copy(0.8f), fontSize = 14.sp)
                            }
                            "photo" -> AsyncImage(m.optString("content"), null, Modifier.fillMaxWidth().height(180.dp).padding(top = 6.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Requests the moments and then the story, one after the other, and reports each result through
 * the given setters. A failed request calls none of its setters, so the matching state keeps its
 * previous value.
 */
internal suspend fun fetchAll(eventId: String, setM: (List<JSONObject>) -> Unit, setA: (Int) -> Unit, setS: (JSONObject?) -> Unit, setL: (Boolean) -> Unit) {
    TogezerApi.get("/api/story/moments/$eventId").onSuccess { r ->
        val arr = r.optJSONArray("moments")
        // A missing "moments" array yields an empty list, which brings up the empty placeholder.
        setM(if (arr != null) (0 until arr.length()).map { arr.getJSONObject(it) } else emptyList())
        // The author count is the number of keys in the "authors" object, so three keys give 3; a
        // missing object gives 0.
        setA(r.optJSONObject("authors")?.length() ?: 0)
    }
    // optJSONObject yields null when "story" is absent, and that null replaces any story already
    // held.
    TogezerApi.get("/api/story/event/$eventId").onSuccess { r -> setS(r.optJSONObject("story")) }
    // Clears loading whatever the two requests returned, so even after failures the spinner goes
    // away and the screen shows its current state.
    setL(false)
}
