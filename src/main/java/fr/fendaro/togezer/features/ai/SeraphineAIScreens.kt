/*
 * Compose screens for several AI features: a band's next-gathering prediction, an event's curated
 * photo album, the signed-in user's personality role, a group message translator and a free-text
 * voice chat. The prediction, album and personality screens share one flow: a LaunchedEffect keyed
 * on the id reads a single Firestore document and turns its map into a JSONObject, and the screen
 * shows a spinner, then either a prompt or the rendered result. The prompt's button calls a named
 * server function through SeraphineAIClient, and a successful reply replaces the state so the
 * result branch is composed instead. Each screen keeps its state in remembered MutableState
 * values, which the small helpers further down read or write, and the lowercase wrappers pass
 * their arguments straight to the screens.
 */
package fr.fendaro.togezer.features.ai

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Colour aliases over the theme: Purple and Pink both resolve to TogezerPink, and Cyan and Blue
 * both resolve to TogezerCyan, so changing either theme colour recolours both of its aliases.
 */
private val Purple = TogezerPink; private val Cyan = TogezerCyan; private val BG = TogezerNight
private val Green = TogezerMint; private val Pink = TogezerPink; private val Yellow = TogezerGold; private val Blue = TogezerCyan

/**
 * Band prediction screen. It reads bands/{bandId}/predictions/current once for each bandId, then
 * shows a spinner, a generate prompt or the prediction, depending on isLoading and prediction.
 * onSuggestion receives the stored suggestedAction text when its button is tapped.
 */
@Composable
fun SocialPredictorScreen(bandId: String, bandName: String = "", onSuggestion: (String) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // Holds the whole prediction document as JSON. It stays null when the document is absent, when
    // the read fails or when generation fails, and each of those cases shows the prompt.
    var prediction by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the spinner covers the first read. The effect sets it to false after a
    // success and after a swallowed failure, and nothing here sets it back to true.
    var isLoading by remember { mutableStateOf(true) }
    // Only swaps the generate button's label for a small spinner. The spinner at the top of the
    // screen is driven by isLoading.
    var isGenerating by remember { mutableStateOf(false) }

    // Keyed on bandId, so a new band cancels the running read and starts a new one in the
    // composition's coroutine scope.
    LaunchedEffect(bandId) {
        try {
            val doc = FirebaseFirestore.getInstance().collection("bands").document(bandId)
                .collection("predictions").document("current").get().await()
            // A document that exists but gives null data still becomes an empty JSONObject. That
            // value is non-null, so the result branch renders it with every field at its default.
            if (doc.exists()) prediction = JSONObject(doc.data ?: emptyMap<String, Any>())
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or changing bandId really stops
            // the effect; otherwise the generic catch below would absorb it. In that case
            // isLoading is left as it was.
            throw exception
        } catch (_: Exception) {}
        isLoading = false
    }

    Column(Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        if (isLoading) {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Purple)
            }
        } else if (prediction == null) {
            Column(Modifier.fillMaxWidth().padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🔮", fontSize = 56.sp); Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.seraphineais_predicteur_social), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.seraphineais_l_ia_a_besoin), color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
                // The tap launches the predictNextGathering call in the remembered scope, so
                // leaving the screen cancels it. Whatever getOrNull yields becomes the new
                // prediction: a failure writes null and keeps the prompt on screen.
                Button(onClick = {
                    isGenerating = true
                    scope.launch {
                        // L'analyse du serveur devient la prédiction affichée ; un échec laisse l'état vide.
                        prediction = SeraphineAIClient.callFunction("predictNextGathering", JSONObject().put("bandId", bandId)).getOrNull()
                        isGenerating = false
                    }
                }, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                    if (isGenerating) CircularProgressIndicator(Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                    else Text(stringResource(R.string.seraphineais_analyser_maintenant), color = Color.Black, fontWeight = FontWeight.ExtraBold)
                }
            }
        } else {
            // The two branches above have already handled loading and null, so the value is
            // asserted non-null here during the same composition.
            val p = prediction!!
            // optJSONObject returns null when the key is missing or is not an object. The
            // empty-object fallback lets the optInt and optString reads below return their
            // defaults instead of failing.
            val pred = p.optJSONObject("prediction") ?: JSONObject()
            val signals = p.optJSONArray("signals"); val patterns = p.optJSONObject("patterns") ?: JSONObject()
            // Missing fields read as 0, so a prediction without daysFromNow shows "Aujourd'hui !"
            // and one without confidence shows 0% with no bars filled.
            val daysFromNow = pred.optInt("daysFromNow"); val confidence = pred.optInt("confidence")

            // Countdown header
            Column(Modifier.fillMaxWidth().padding(top = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🔮", fontSize = 64.sp); Spacer(Modifier.height(12.dp))
                // Worked example: daysFromNow 0 gives "Aujourd'hui !", 1 gives "Demain", and 3
                // gives "Dans 3 jours". Any other value, including a negative one, takes the else
                // branch.
                val dayText = when (daysFromNow) { 0 -> "Aujourd'hui !"; 1 -> "Demain"; else -> "Dans ${daysFromNow} jours" }
                // Green highlights today and tomorrow, and later days use Purple. Because the
                // check is <= 1, a negative value is also green.
                Text(dayText, color = if (daysFromNow <= 1) Green else Purple, fontSize = 18.sp, fontWeight = FontWeight.Black)

                // Confidence meter
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (i in 0 until 5) {
                        // Filled bar count is the integer division confidence / 20. For example,
                        // 85 gives 4 bars, 39 gives 1 and 19 gives none. The loop runs 5 times, so
                        // any value of 100 or more fills all 5 bars.
                        val filled = i < (confidence / 20)
                        // Filled bars share one colour picked by threshold: 85 is Green, 55 is
                        // Blue with 2 bars, and 30 is Yellow with 1 bar. Unfilled bars are a faint
                        // white.
                        val c = if (filled) when { confidence >= 70 -> Green; confidence >= 40 -> Blue; else -> Yellow } else Color.White.copy(alpha = 0.1f)
                        Box(Modifier.width(24.dp).height(6.dp).background(c, RoundedCornerShape(3.dp)))
                    }
                }
                Text("Confiance : $confidence%", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            }

            // Prediction reason
            Surface(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                shape = RoundedCornerShape(20.dp), color = Purple.copy(alpha = 0.1f)) {
                Column(Modifier.padding(16.dp)) {
                    Text("RAISON", color = Purple, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(6.dp))
                    // When the reason is absent, an empty string is shown, so the RAISON card
                    // still appears with no body text.
                    Text(pred.optString("reason", ""), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
                }
            }

            // Suggested action
            val suggestion = pred.optString("suggestedAction", "")
            // The button is only shown when the stored prediction carries a non-empty
            // suggestedAction; it hands the suggestion to the host, which organises it.
            if (suggestion.isNotEmpty()) {
                // The button passes the stored suggestion text to the host callback and does not
                // change any local state.
                Button(onClick = { onSuggestion(suggestion) }, Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                    Text(suggestion, color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                }
            }

            // Signals breakdown
            if (signals != null && signals.length() > 0) {
                Text(stringResource(R.string.seraphineais_signaux), color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(start = 20.dp, top = 16.dp))
                for (i in 0 until signals.length()) {
                    // With org.json, getJSONObject throws if an element is not an object, and
                    // nothing here catches that during composition.
                    val sig = signals.getJSONObject(i)
                    Row(Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Maps a signal type to an emoji. A missing or unlisted type falls back to
                        // the generic icon after the elvis.
                        val emoji = mapOf("high_activity" to "⚡", "chat_buzz" to "💬", "proximity_cluster" to "📍",
                            "weekend_proximity" to "🌴", "high_vital" to "🫀", "no_upcoming_event" to "📭")[sig.optString("type")] ?: "📡"
                        Text(emoji, fontSize = 14.sp); Spacer(Modifier.width(8.dp))
                        Text(sig.optString("detail"), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

// ─── SOCIAL PREDICTOR ───
@Composable
fun SocialPredictorScreen(onBack: () -> Unit) {
    // This overload is chosen when only onBack is given. Its state lives in remembered values: the
    // typed niche, the analysing flag and the JSON result that the result area reads.
    var niche by remember { mutableStateOf("") }
    var isAnalysing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Title, subtitle and back handling are handed to SimpleAIScreen, and the trailing lambda
    // provides the body content.
    SimpleAIScreen(
        title = "🔮 Prédicteur Social",
        subtitle = "Analyse de viralité · Confiance d'audience · Suggestions 2026",
        showBack = true,
        onBack = onBack
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Every keystroke replaces niche with the field's text, with no trimming or length
            // cap.
            AITextField(value = niche, label = "Niche / Secteur d'activité", placeholder = "Ex: Coaching développement personnel, fitness, photographie...", onValueChange = { niche = it }, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(20.dp))
            Button(onClick = {
                if (!isAnalysing && niche.isNotEmpty()) {
                    isAnalysing = true
                    coroutineScope.launch {
                        isAnalysing = false
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) {
                Text(text = if (isAnalysing) "⏳ Analyse..." else "🔮 Lancer l'analyse", fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(20.dp))
            // A fixed 200dp box centres whichever content applies: the spinner while analysing,
            // the result column, or the hint text.
            Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                if (isAnalysing) {
                    CircularProgressIndicator()
                } else {
                    // The Column inside let yields Unit, which is non-null, so the elvis hint is
                    // composed only when result itself is null.
                    result?.let { prediction ->
                        Column {
                            Surface {
                                Text(
                                    text = prediction.optString("text", ""),
                                    modifier = Modifier.padding(20.dp),
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // One button per suggested idea
                            val suggestions = prediction.optJSONArray("suggestions")
                            // suggestions is optional. optString(i) returns an empty string for a
                            // null entry, which shows as a bare sparkle label.
                            if (suggestions != null) {
                                for (i in 0 until suggestions.length()) {
                                    val suggestion = suggestions.optString(i)
                                    Button(onClick = {}) {
                                        Text(text = "✨ $suggestion", fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    } ?: Text(text = "Lance l'analyse pour voir le score de viralité !", color = Color.White.copy(0.6f))
                }
            }
        }
    }
}

// ─── AI Photo Curator ──────────────────────────────────────────────────────

@Composable
fun AIPhotoCuratorScreen(eventId: String, eventTitle: String = "") {
    // Event album screen. It reads events/{eventId}/curated/album once for each eventId and shows
    // a spinner, a curate prompt or the album. The scope is handed to onCurateClick, so its server
    // call is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null means there is no stored album, the read failed, or curation has not yet returned a
    // result.
    var album by remember { mutableStateOf<org.json.JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var curating by remember { mutableStateOf(false) }

    // Same read pattern as the prediction screen: the first read per eventId sets album only when
    // the document exists.
    LaunchedEffect(eventId) {
        try {
            val db = FirebaseFirestore.getInstance()
            val snap = db.collection("events").document(eventId)
                .collection("curated").document("album").get().await()
            if (snap.exists()) {
                album = org.json.JSONObject(snap.data ?: emptyMap<String, Any>())
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the effect. Any other exception falls into the
            // empty catch and leaves album null.
            throw e
        } catch (_: Exception) {}
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While loading, only the spinner is drawn.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Pink)
            }
            // Column is inline, so this return exits AIPhotoCuratorScreen itself, and nothing
            // below it is composed during this pass.
            return
        }

        if (album == null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("\uD83D\uDCF8", fontSize = 56.sp)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.seraphineais_photographe_ia), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.seraphineais_l_ia_creera_un),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(16.dp))
                // The lambdas write through the delegated curating and album variables, so
                // onCurateClick changes screen state without seeing MutableState objects.
                Button(
                    onClick = { onCurateClick(scope, { curating = it }, eventId, { album = it }) },
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Pink)
                ) { onCurateButtonContent(curating, this) }
            }
            // Exits the whole screen after the prompt, in the same way as the return in the
            // loading branch.
            return
        }

        // Asserted non-null because both earlier branches returned.
        val a = album!!
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("\uD83D\uDCF8", fontSize = 48.sp)
            Text(a.optString("albumTitle", "Album"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The count comes from optInt, so a missing totalPhotos shows as 0.
            Text("${a.optInt("totalPhotos")} photos \u2192 best-of", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            // ifEmpty turns a blank vibe into null, so the playlist line is composed only when the
            // key holds a non-empty string.
            a.optString("suggestedPlaylistVibe", "").ifEmpty { null }?.let { vibe ->
                Text("\uD83C\uDFB5 $vibe", color = Pink.copy(alpha = 0.7f), fontSize = 12.sp, fontStyle = FontStyle.Italic)
            }
        }

        // The highlight section appears only when the array exists and is non-empty. Otherwise
        // nothing follows the header column.
        a.optJSONArray("highlightMoments")?.let { arr ->
            if (arr.length() > 0) {
                Text(
                    stringResource(R.string.seraphineais_moments_forts),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp)
                )
                for (i in 0 until arr.length()) {
                    Text(
                        "\uD83D\uDCAB ${arr.getString(i)}",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}

/**
 * Turns the curating flag on before launching, calls curatePhotoAlbum with the eventId, and stores
 * the reply only on success. A failed call keeps the prompt and its button for another try. The
 * flag is turned off after either outcome.
 */
private fun onCurateClick(
    scope: kotlinx.coroutines.CoroutineScope,
    setCurating: (Boolean) -> Unit,
    eventId: String,
    setAlbum: (org.json.JSONObject) -> Unit
) {
    setCurating(true)
    scope.launch {
        val body = JSONObject().apply { put("eventId", eventId) }
        // The server call runs on the IO dispatcher. Execution then returns to the scope's
        // dispatcher, so the two setters after it write state from there.
        val json = withContext(Dispatchers.IO) {
            SeraphineAIClient.callFunction("curatePhotoAlbum", body).getOrNull()
        }
        if (json != null) setAlbum(json)
        setCurating(false)
    }
}

/**
 * Label content for the curate button. While curating, a small spinner and a gap come before the
 * text, so the button grows wider during the call.
 */
@Composable
private fun RowScope.onCurateButtonContent(curating: Boolean, rowScope: RowScope) {
    if (curating) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
        Spacer(Modifier.width(8.dp))
    }
    Text(
        if (curating) "Curation..." else "Curation IA",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

// Personality insights screen: loads the user's profile, shows a spinner while loading,
// a prompt when there is no profile, or the roles and fun facts.
// ─── Personality Insights Screen ──────────────────────────────────────────────
@Composable
fun PersonalityInsightsScreen() {
    // The MutableState object is kept so that it can be passed to launchPersonalityRole. The
    // delegate on the next line serves the local reads and writes of the same state.
    val scope = rememberCoroutineScope()
    val profileState = remember { mutableStateOf<JSONObject?>(null) }
    var profile by profileState
    var loading by remember { mutableStateOf(true) }
    // Shared with launchPersonalityRole and PersonalityButtonContent. It marks an in-flight reveal
    // call and is separate from the loading flag of the initial read.
    val pendingState = remember { mutableStateOf(false) }

    // The current user is read on every composition. A change in uid restarts the effect below
    // because the effect is keyed on userId.
    val currentUser = FirebaseAuth.getInstance().currentUser
    val userId = currentUser?.uid.orEmpty()

    // Lecture directe Firestore quand l'utilisateur change
    LaunchedEffect(userId) {
        try {
            val doc = FirebaseFirestore.getInstance()
                .collection("personalityInsights")
                .document(userId)
                .get()
                .await()
            // profile is written only when the document exists, so an absent document leaves the
            // prompt branch in place.
            if (doc.exists()) {
                profile = JSONObject(doc.data ?: emptyMap<String, Any>())
            }
        } catch (e: Exception) {
            // Cancellation is rethrown. Any other read error leaves profile null and still lets
            // loading end.
            if (e is CancellationException) throw e
            // Erreur de lecture : le profil reste vide
        }
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Branch order matters: loading is checked first, so the spinner wins even if a profile
        // arrives before the read finishes.
        when {
            // ── Chargement ────────────────────────────────────────────────
            loading -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = Purple) }
            }

            // ── Pas encore de profil ──────────────────────────────────────
            profile == null -> {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("🎭", fontSize = 56.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.seraphineais_decouvre_ton_role_social),
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(R.string.seraphineais_l_ia_analyse_mois),
                        color = Color.White.copy(.4f), fontSize = 13.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    // On success, the reveal writes profileState. The profile delegate reads that
                    // same state, so the screen recomposes into the profile branch.
                    Button(
                        onClick = { launchPersonalityRole(scope, pendingState, profileState) },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Purple)
                    ) { PersonalityButtonContent(pendingState) }
                }
            }

            // ── Profil ────────────────────────────────────────────────────
            else -> {
                // Asserted non-null because the branch above covers null.
                val p = profile!!
                // Both role objects fall back to an empty JSONObject, so each text read below
                // takes its default instead of failing.
                val primary = p.optJSONObject("primaryRole") ?: JSONObject()
                val secondary = p.optJSONObject("secondaryRole") ?: JSONObject()
                @Suppress("UNUSED_VARIABLE")
                val stats = p.optJSONObject("stats") ?: JSONObject()

                // Header rôle
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 30.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(primary.optString("emoji", "🎭"), fontSize = 72.sp)
                    Text(
                        primary.optString("label", "?"),
                        color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black
                    )
                    Text(
                        primary.optString("description", ""),
                        color = Color.White.copy(.6f), fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 40.dp)
                    )
                }

                // Fun fact
                val funFact = p.optString("funFact", "").ifEmpty { null }
                // The fun-fact card is composed only when the key holds a non-empty string.
                if (funFact != null) {
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = Purple.copy(.08f)
                    ) {
                        PersonalityQuote(funFact)
                    }
                }

                // Super power
                val superpower = p.optString("superpower", "").ifEmpty { null }
                // The superpower card follows the same rule: a missing or empty value hides it.
                if (superpower != null) {
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 4.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Yellow.copy(.08f)
                    ) {
                        PersonalityPowerRow(superpower)
                    }
                }

                // Rôle secondaire
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(.06f)
                ) {
                    // The secondary role card is always shown. With no secondaryRole, the row
                    // falls back to the default emoji and "?".
                    PersonalityRoleRow(secondary)
                }
            }
        }
    }
}


// This excerpt holds the helpers of the personality insights screen: state access,
// the reveal-role click handler and the composable rows for quote, power and role.


private fun personalityJson(state: MutableState<JSONObject?>): JSONObject? {
    // Reads the current value. A read made during composition subscribes the caller to later
    // changes.
    return state.value
}

/**
 * Returns the flag's current value.
 */
private fun personalityFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the flag. Any composable that read it recomposes.
 */
private fun setPersonalityFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * PersonalityButtonContent calls this during composition, so its label follows every change to the
 * pending flag.
 */
private fun isPersonalityLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the pending flag that drives the reveal button's label.
 */
fun setPersonalityLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Runs the reveal in the given scope; when the screen's scope is cancelled, the call is cancelled
 * too.
 */
fun launchPersonalityRole(scope: CoroutineScope, state: MutableState<Boolean>, state1: MutableState<JSONObject?>) {
    scope.launch {
        personalityInsightsLaunchedBlock(state, state1)
    }
}

/**
 * Révèle mon rôle : le serveur l'établit d'après mon activité et le profil rendu remplace l'invite.
 * Un échec laisse l'invite et son bouton pour un nouvel essai.
 */
suspend fun personalityInsightsLaunchedBlock(state: MutableState<Boolean>, state1: MutableState<JSONObject?>) {
    // The flag goes up before the call, so the button shows the hourglass for the whole wait.
    setPersonalityLoading(state, true)
    // Only a successful result is stored. A failure leaves profile null, so the prompt stays on
    // screen.
    SeraphineAIClient.callFunction("revealPersonality", JSONObject()).onSuccess { state1.value = it }
    // Clears the flag after either outcome that returns normally.
    setPersonalityLoading(state, false)
}

/**
 * The label is an hourglass while a reveal is pending and the reveal prompt otherwise.
 */
@Composable
fun RowScope.PersonalityButtonContent(state: MutableState<Boolean>) {
    Text(
        text = if (isPersonalityLoading(state)) {
            "⏳"
        } else {
            "✨ Révéler mon rôle"
        },
        fontWeight = FontWeight.Bold
    )
}

/**
 * Shows the text between French guillemets, italic and centred.
 */
@Composable
fun PersonalityQuote(s: String) {
    Text(
        text = "« ${s} »",
        modifier = Modifier.padding(16.dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 14.sp,
        fontStyle = FontStyle.Italic,
        textAlign = TextAlign.Center
    )
}

/**
 * Row with a lightning icon, a small caption and the superpower text in Yellow.
 */
@Composable
fun PersonalityPowerRow(s: String) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "⚡",
            fontSize = 20.sp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text(
                text = "SUPER-POUVOIR",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = s,
                color = Yellow,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Role row used for the secondary role. A missing emoji or label falls back to the defaults given
 * to optString.
 */
@Composable
fun PersonalityRoleRow(json: JSONObject) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val s = json.optString("emoji", "\ud83c\udfad") //🎭
        Text(
            text = s,
            fontSize = 32.sp
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            val roleSecondaire = stringResource(R.string.seraphineais_role_secondaire)
            Text(
                text = roleSecondaire,
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold
            )
            val label = json.optString("label", "?")
            Text(
                text = label,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Translator screen. It keeps the input, the result, the target language and a loading flag as
 * remembered states. A tap sends the input and target code to seraphine.groupTranslate and shows
 * the reply or a fallback message.
 */
@Composable
public fun GroupTranslatorScreen() {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val text = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val result = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // The target language starts as "en", so the English chip is highlighted on first display.
    val lang = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("en") }
    val isLoading = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Language code and flag pairs. Only the first six (fr, en, es, de, it, pt) are offered as
    // chips, because of the take(6) below.
    val languages = kotlin.collections.listOf(
        kotlin.Pair("fr", "🇫🇷"), kotlin.Pair("en", "🇬🇧"), kotlin.Pair("es", "🇪🇸"),
        kotlin.Pair("de", "🇩🇪"), kotlin.Pair("it", "🇮🇹"), kotlin.Pair("pt", "🇧🇷"),
        kotlin.Pair("ja", "🇯🇵"), kotlin.Pair("zh", "🇨🇳"), kotlin.Pair("ar", "🇸🇦"), kotlin.Pair("ko", "🇰🇷"),
    )
    Column(modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState())
        .padding(bottom = 40.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("💬", fontSize = 48.sp)
            Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_traducteur_de_groupe), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_preserve_le_ton_et), color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))

        Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_traduire_en), modifier = Modifier.padding(start = 20.dp, bottom = 8.dp), color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
        Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((code, flag) in languages.take(6)) {
                // A tap sets the target code, and the chip whose code equals lang.value is
                // highlighted in Blue.
                Surface(modifier = Modifier.clickable { lang.value = code }, shape = RoundedCornerShape(10.dp), color = if (lang.value == code) Blue else Color.White.copy(alpha = 0.06f)) {
                    Text(flag, modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = Color.White, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        // Input is capped at 300 characters, so a longer paste keeps only its first 300.
        OutlinedTextField(value = text.value, onValueChange = { text.value = it.take(300) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), placeholder = { Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_le_message_a_traduire), color = Color.White.copy(alpha = 0.4f)) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = Color.White.copy(alpha = 0.1f), unfocusedContainerColor = Color.White.copy(alpha = 0.06f), cursorColor = Blue, focusedBorderColor = Blue, unfocusedBorderColor = Color.Transparent), shape = RoundedCornerShape(14.dp), minLines = 3)
        Spacer(Modifier.height(12.dp))

        // Clears the previous result first, which hides the result panel during the call. A null
        // reply becomes "Traduction impossible", and a thrown exception is logged and shown as
        // "Erreur de traduction". The loading flag is cleared afterwards.
        Button(
            onClick = {
                isLoading.value = true; result.value = ""
                scope.launch {
                    try { result.value = seraphine.groupTranslate(text.value, lang.value) ?: "Traduction impossible" }
                    catch (e: Exception) { Log.e("GroupTranslator", "Exception", e); result.value = "Erreur de traduction" }
                    isLoading.value = false
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(48.dp),
            enabled = text.value.isNotBlank() && !isLoading.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Blue)
        ) {
            if (isLoading.value) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
            Text(if (isLoading.value) "Traduction..." else "Traduire pour le groupe")
        }

        // The result panel appears only for non-empty text: a reply, a fallback or an error
        // message.
        if (result.value.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), shape = RoundedCornerShape(14.dp), color = Blue.copy(alpha = 0.08f), border = BorderStroke(1.dp, Blue.copy(alpha = 0.2f))) {
                Text(result.value, modifier = Modifier.padding(14.dp), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

/**
 * Returns the current input text.
 */
private fun readInputText(state: MutableState<String>): String =
    state.value

/**
 * Returns the current result text.
 */
private fun readResultText(state: MutableState<String>): String =
    state.value

/**
 * Returns the current target language code.
 */
private fun readTargetLang(state: MutableState<String>): String =
    state.value

/**
 * Returns the loading flag. A read during composition recomposes the label when the flag changes.
 */
private fun isTranslating(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Sets the loading flag.
 */
private fun setTranslating(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

// Picking a suggestion chip selects it as the target language
private fun selectSuggestion(s: String, targetLang: MutableState<String>) {
    targetLang.value = s
}

@Composable
private fun SuggestionText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        fontSize = 20.sp
    )
}

/**
 * Replaces the input with the new value as given, without the 300-character cap used by the
 * screen's field.
 */
private fun onInputChange(inputText: MutableState<String>, newValue: String) {
    inputText.value = newValue
}

/**
 * Starts runTranslation in the given scope, so the translation ends if that scope is cancelled.
 */
private fun onTranslateClick(
    scope: CoroutineScope,
    inputText: MutableState<String>,
    targetLang: MutableState<String>,
    resultText: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    scope.launch {
        runTranslation(inputText, targetLang, resultText, isLoading)
    }
}

// Traduit le texte saisi dans la langue choisie ; sans réponse, le texte de repli s'affiche.
private suspend fun runTranslation(inputText: MutableState<String>, targetLang: MutableState<String>, resultText: MutableState<String>, isLoading: MutableState<Boolean>) {
    // Raises the flag before the call so the label shows the in-progress text.
    setTranslating(isLoading, true)
    // A null reply is replaced by the fallback text. Exceptions are not caught in this function.
    resultText.value = seraphine.groupTranslate(readInputText(inputText), readTargetLang(targetLang)) ?: "Traduction impossible"
    setTranslating(isLoading, false)
}

/**
 * The label switches on the loading flag it reads.
 */
@Composable
private fun RowScope.TranslateButtonLabel(isLoading: MutableState<Boolean>) {
    Text(
        if (isTranslating(isLoading)) "⏳ Traduction..." else "🌐 Traduire",
        fontWeight = FontWeight.Bold
    )
}

/**
 * Shows the current result text in white.
 */
@Composable
private fun ResultText(resultText: MutableState<String>) {
    Text(
        text = readResultText(resultText),
        color = Color.White,
        fontSize = 15.sp,
        modifier = Modifier.padding(14.dp)
    )
}

/**
 * Chat screen. It sends the trimmed input to SeraphineEngine.chat with no compagnonnageId and
 * shows the reply in a card. While a reply is awaited, the thinking flag switches the icon, the
 * colours and the status text.
 */
@Composable
fun TGZVoiceScreen() {
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("") }
    // Holds the sent message until the reply arrives, then is reset to null.
    var pendingText by remember { mutableStateOf<String?>(null) }
    var thinking by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(BG), horizontalAlignment = Alignment.CenterHorizontally) {
        // Together with the weighted spacer further down, it splits the free height evenly above
        // the circle and below the reply area.
        Spacer(Modifier.weight(1f))
        // The circle turns Purple at 0.15 alpha while thinking and Blue at 0.1 alpha while idle.
        Box(Modifier.size(180.dp).background((if (thinking) Purple else Blue).copy(alpha = if (thinking) 0.15f else 0.1f), CircleShape), contentAlignment = Alignment.Center) {
            Text(if (thinking) "🧠" else "🎙️", fontSize = 56.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(if (thinking) "Je réfléchis..." else "Écris ou parle à TGZ Voice", color = if (thinking) Purple else Blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)

        // The reply card appears only once a non-empty reply is set. A new send clears the reply,
        // which hides the card.
        if (reply.isNotEmpty()) {
            Surface(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), shape = RoundedCornerShape(20.dp), color = Purple.copy(alpha = 0.08f)) {
                Text(reply, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(16.dp), lineHeight = 21.sp)
            }
            pendingText?.let { text ->
                Button(onClick = {}, modifier = Modifier.padding(horizontal = 20.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                    Text(text)
                }
            }
        }

        Spacer(Modifier.weight(1f))
        Row(Modifier.padding(horizontal = 20.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Écris ou parle...") }, singleLine = true, shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = Color.White.copy(alpha = 0.1f), unfocusedContainerColor = Color.White.copy(alpha = 0.06f), cursorColor = Purple, focusedBorderColor = Purple, unfocusedBorderColor = Color.Transparent)
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    val trimmed = input.trim()
                    pendingText = trimmed
                    reply = ""
                    input = ""
                    thinking = true
                    scope.launch {
                        // runCatching turns any failure into an error reply, using the exception
                        // message or "TGZ Voice injoignable" when the message is null.
                        val rep = runCatching {
                            SeraphineEngine.chat(message = trimmed, compagnonnageId = null)
                        }.getOrElse { "Erreur : ${it.message ?: "TGZ Voice injoignable"}" }
                        reply = rep
                        pendingText = null
                        thinking = false
                    }
                },
                modifier = Modifier.size(48.dp), shape = CircleShape,
                enabled = input.isNotBlank() && !thinking,
                colors = ButtonDefaults.buttonColors(containerColor = Purple)
            ) { Text("→", fontSize = 20.sp) }
        }
    }
}

/**
 * Caption plus the text held in state, read through displayedText so the header recomposes when
 * the state changes.
 */
@Composable
fun TgzVoiceHeader(state: MutableState<String>) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(stringResource(R.string.seraphineais_tgz_voice), color = Purple.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(displayedText(state), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Stores the new text as the displayed label.
 */
fun tgzVoiceOnTextChanged(state: MutableState<String>, it: String) {
    setDisplayedLabel(state, it)
}

/**
 * Puts a sparkle before the given text.
 */
@Composable
fun RowScope.TgzVoiceButtonLabel(s: String) {
    Text("✨ " + s, fontWeight = FontWeight.Bold)
}

/**
 * Sets the recording flag, then copies the label from state into state1. A thrown exception's
 * message, or "Erreur Seraphine", goes into state3. The finally block clears the flag on every
 * exit path, including cancellation.
 */
fun tgzVoiceLaunch(scope: CoroutineScope, state: MutableState<String>, state1: MutableState<String>, state2: MutableState<Boolean>, state3: MutableState<String>) {
    scope.launch {
        setRecording(state2, true)
        try {
            setDisplayedText(state1, displayedLabel(state))
        } catch (exception: Exception) {
            setDisplayedHint(state3, (exception.message ?: "Erreur Seraphine"))
        } finally {
            setRecording(state2, false)
        }
    }
}

/**
 * Composes TGZVoiceScreen directly.
 */
@Composable
fun tgzVoiceContent() {
    TGZVoiceScreen()
}

/**
 * Writes the given result into the state.
 */
private fun setSocialPredictorResult(state: MutableState<org.json.JSONObject?>, result: org.json.JSONObject) {
    state.value = result
}

/**
 * Writes the given result into the state.
 */
fun setPhotoCuratorResult(state: MutableState<org.json.JSONObject?>, result: org.json.JSONObject) {
    state.value = result
}

/**
 * The second argument is passed on as bandName.
 */
@Composable
fun socialPredictorContent(bandId: String, s: String) {
    SocialPredictorScreen(bandId, s)
}

/**
 * The second argument is passed on as eventTitle.
 */
@Composable
fun aiPhotoCuratorContent(eventId: String, s: String) {
    AIPhotoCuratorScreen(eventId, s)
}

/**
 * Writes the given result into the state.
 */
fun setPersonalityResult(state: MutableState<org.json.JSONObject?>, result: org.json.JSONObject) {
    state.value = result
}

/**
 * Composes PersonalityInsightsScreen directly.
 */
@Composable
fun personalityInsightsContent() {
    PersonalityInsightsScreen()
}

/**
 * Writes the given text into the state.
 */
private fun setTranslatorInput(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes the given text into the state.
 */
fun setTranslatorOutput(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes the given text into the state.
 */
private fun setTranslatorStatus(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Composes GroupTranslatorScreen directly.
 */
@Composable
fun groupTranslatorContent() {
    GroupTranslatorScreen()
}

/**
 * Writes the label state; tgzVoiceLaunch later copies it into the displayed text.
 */
fun setDisplayedLabel(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes the text that TgzVoiceHeader shows.
 */
fun setDisplayedText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes the hint state, which tgzVoiceLaunch uses for error messages.
 */
fun setDisplayedHint(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Returns the current label.
 */
fun displayedLabel(state: MutableState<String>): String {
    return state.value
}

/**
 * Returns the current displayed text.
 */
private fun displayedText(state: MutableState<String>): String {
    return state.value
}

/**
 * Returns the current hint.
 */
private fun displayedHint(state: MutableState<String>): String {
    return state.value
}

/**
 * Returns the recording flag.
 */
private fun isRecording(state: MutableState<Boolean>): Boolean {
    return state.value
}

// Rethrows any throwable without declaring it
private fun <T : Throwable> sneakyThrow(exception: Throwable): T {
    // The body always throws, so the function never returns. The generic return type T lets a call
    // sit in any expression position.
    throw exception
}

/**
 * Sets the recording flag that tgzVoiceLaunch raises and clears.
 */
fun setRecording(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun tgzVoiceEmptyAction() {
}
