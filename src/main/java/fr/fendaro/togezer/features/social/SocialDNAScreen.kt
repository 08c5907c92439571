/*
 * Shows a dismissible three-tab screen for the signed-in user: an affinity score for each friend,
 * interaction streaks, and friend suggestions for a chosen kind of outing. All data comes from
 * backend GET calls through fetchAPI, which returns parsed JSON or null, so a failed call leaves
 * the current list as it was. The friend graph and streaks load once when the screen enters
 * composition. Suggestions load only when the third tab or a type chip is tapped, through
 * loadSuggestions, which writes into MutableState objects shared with the screen. The card
 * composables each render one parsed item, and EmptyState fills a tab whose list is empty.
 */
package fr.fendaro.togezer.features.social

import android.util.Log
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.BackendHeaders
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Social DNA — types de rencontres : soiree, brunch, sport, voyage, culture

private val BACKEND = TogezerBackendConfig.BASE_URL

/**
 * This order is the order of the chips and of the score columns in FriendCard, and it fixes the
 * keys of every DNAFriend.typeScores map built below.
 */
private val types = listOf("soiree", "brunch", "sport", "voyage", "culture")
/**
 * These lookups are used with fallbacks (an empty string, the raw key, or a pin), so a type
 * missing here still renders.
 */
internal val typeEmoji = mapOf("soiree" to "🎉", "brunch" to "🥐", "sport" to "⚽", "voyage" to "✈️", "culture" to "🎭")
internal val typeLabel = mapOf("soiree" to "Soirée", "brunch" to "Brunch", "sport" to "Sport", "voyage" to "Voyage", "culture" to "Culture")
/**
 * Keys are the badge strings from the streaks response; any other or absent badge falls back to
 * the fire emoji in StreakCard.
 */
private val badgeEmoji = mapOf("legendary" to "💎", "gold" to "🥇", "silver" to "🥈", "bronze" to "🥉")

/**
 * Runs on the IO dispatcher, so it can be called from UI coroutines. It returns null for a non-2xx
 * status or for any thrown exception, including malformed JSON, and logs the path either way, so
 * callers treat null as "keep what is shown".
 */
private suspend fun fetchAPI(path: String): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val conn = URL(BACKEND + path).openConnection() as HttpURLConnection
        BackendHeaders.poserCleEtAuthorization(conn)
        // Only a 2xx status reads the body, and the whole body must be one JSON object.
        if (conn.responseCode in 200..299) JSONObject(conn.inputStream.bufferedReader().readText())
        else { Log.e("SocialDNA", "🟥 GET $path → HTTP ${conn.responseCode}"); conn.disconnect(); null }
    } catch (e: Exception) { Log.e("SocialDNA", "🟥 GET $path : ${e.message}"); null }
}

/** Loads the suggestions of one type of meeting; the chip of [type] is highlighted at once. */
internal fun loadSuggestions(scope: CoroutineScope, uid: String, selectedType: MutableState<String>, suggestions: MutableState<List<DNASuggestion>>, type: String) {
    // Runs in the caller's scope, so an in-flight request is cancelled if that scope ends, for
    // example when the screen leaves composition.
    scope.launch {
        // Set before the request, so the chip highlight changes immediately even if the fetch then
        // fails and the previous suggestions stay on screen.
        selectedType.value = type
        // At most 8 suggestions are asked for, per the limit query parameter.
        val s = fetchAPI("/api/social-dna/$uid/suggest/$type?limit=8")
        s?.optJSONArray("suggestions")?.let { arr ->
            suggestions.value = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields degrade rather than fail: score becomes 0, and reason becomes
                // "possible_match", which SuggestionCard shows as "Possible".
                DNASuggestion(o.optString("friendUID"), o.optString("friendName"), o.optInt("score"), o.optString("reason", "possible_match"))
            }
        }
    }
}


/** Tapping a type chip reloads the suggestions of that type. */
internal fun filterChipClick(type: String, scope: CoroutineScope, uid: String, selectedType: MutableState<String>, suggestions: MutableState<List<DNASuggestion>>): () -> Unit =
    LoadSuggestionsAction(type, scope, uid, selectedType, suggestions)

/** A type chip's label: emoji and name of the meeting type. */
internal fun filterChipLabel(type: String): @Composable () -> Unit = { Text("${typeEmoji[type] ?: ""} ${typeLabel[type] ?: type}", fontSize = 12.sp) }

/**
 * TopAppBar is an experimental Material 3 API, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SocialDNAScreen(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Without a signed-in user the composable returns before building any state, so nothing is
    // drawn and no request is made.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    // 0 = friend graph, 1 = streaks, 2 = suggestions; these indices must match the label order and
    // the when(tab) branches below.
    var tab by remember { mutableIntStateOf(0) }
    var graph by remember { mutableStateOf(listOf<DNAFriend>()) }
    var streaks by remember { mutableStateOf(listOf<DNAStreak>()) }
    // Kept as raw MutableState (not only delegated) so loadSuggestions and the chip item can write
    // to it from outside this function.
    val suggestionsState = remember { mutableStateOf(listOf<DNASuggestion>()) }
    val suggestions by suggestionsState
    // Starts on "soiree", so the first load of the suggestions tab fetches that type.
    val selectedTypeState = remember { mutableStateOf("soiree") }
    val selectedType by selectedTypeState
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so it runs once per entry into composition, not on recomposition or tab
    // changes.
    LaunchedEffect(Unit) {
        isLoading = true
        // Graph and streaks are fetched one after the other; the spinner covers both.
        val g = fetchAPI("/api/social-dna/$uid")
        g?.optJSONArray("graph")?.let { arr ->
            graph = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // If typeScores is absent, ts is null and every type scores 0, so the map always
                // holds all five keys.
                val ts = o.optJSONObject("typeScores")
                DNAFriend(o.optString("friendUID"), o.optString("friendName"), o.optInt("global"), o.optInt("events"), o.optInt("messages"), o.optInt("pulses"),
                    types.associateWith { ts?.optInt(it) ?: 0 }
                )
            }
        }
        // Fetched even if the graph request failed; each list is set only when its own response
        // has the expected array.
        val s = fetchAPI("/api/social-dna/$uid/streaks")
        s?.optJSONArray("streaks")?.let { arr ->
            streaks = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing name shows "?". The null fallback makes badge null when the key is
                // absent, which StreakCard treats as "no badge".
                DNAStreak(o.optString("friendUID"), o.optString("friendName", "?"), o.optInt("streak"), o.optInt("totalDays"), o.optString("badge", null))
            }
        }
        // Cleared only after both requests finish; a cancellation before this point means the
        // spinner never clears for that composition.
        isLoading = false
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("🧬 Social DNA", color = OnBackground, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onDismiss) { Icon(Icons.Filled.Close, null, tint = OnBackground) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark)
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).background(BackgroundDark)) {
            // Onglets custom
            Row(Modifier.fillMaxWidth()) {
                // Labels come from string resources; their position is the tab index.
                listOf(stringResource(R.string.adn_onglet_adn), stringResource(R.string.adn_onglet_series), stringResource(R.string.adn_onglet_suggestions)).forEachIndexed { i, label ->
                    val selected = tab == i
                    Box(
                        Modifier.weight(1f).clickable {
                            tab = i
                            // Each tap on the suggestions tab refetches, using the currently
                            // selected type; the first two tabs reuse the data loaded at start.
                            if (i == 2) loadSuggestions(scope, uid, selectedTypeState, suggestionsState, selectedType)
                        }.padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(label, color = if (selected) OnBackground else OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
                            if (selected) {
                                // A half-width underline marks the selected tab.
                                Spacer(Modifier.height(4.dp).fillMaxWidth(0.5f).background(accent))
                            }
                        }
                    }
                }
            }
            Divider(color = Color.White.copy(alpha = 0.08f))

            // The tab row stays usable during loading; only the content area shows the spinner.
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each branch puts the empty-state row before the items, so an empty list
                    // shows just that message.
                    when (tab) {
                        // ADN
                        0 -> {
                            // An empty graph covers both "no friends scored" and a failed request.
                            if (graph.isEmpty()) item { EmptyState("🧬", stringResource(R.string.adn_non_calcule), stringResource(R.string.adn_non_calcule_sous)) }
                            items(graph) { f -> FriendCard(f) }
                        }
                        // Séries
                        1 -> {
                            // The streaks tab shows the same empty state whether the list came
                            // back empty or the request failed.
                            if (streaks.isEmpty()) item { EmptyState("🔥", stringResource(R.string.adn_write_hint_1), stringResource(R.string.adn_write_hint_2)) }
                            items(streaks) { s -> StreakCard(s) }
                        }
                        // Suggestions
                        2 -> {
                            // The chip row is the first item of the list, so it scrolls away with
                            // the suggestions.
                            item {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Choix du type de rencontre : recharge les suggestions
                                    val chip = SocialDNAScreenChipItem(types, scope, uid, selectedTypeState, suggestionsState)
                                    // One chip per entry of types, addressed by index; tapping a
                                    // chip goes through loadSuggestions with that type.
                                    items(types.size) { chip(this, it) }
                                }
                            }
                            // The hint shows until a load returns at least one suggestion; a
                            // failed load after a success keeps the old list.
                            if (suggestions.isEmpty()) item { EmptyState("✨", stringResource(R.string.adn_choisis_type_1), stringResource(R.string.adn_choisis_type_2)) }
                            items(suggestions) { s -> SuggestionCard(s) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FriendCard(f: DNAFriend) {
    // Same translucent card styling as the other cards, so the three tabs look alike.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.04f)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(accent.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                    // First letter of the name as an avatar; an empty name gives an empty circle.
                    Text(f.name.take(1).uppercase(), color = OnBackground, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(f.name, color = OnBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("📅 ${f.events}  💬 ${f.messages}  📡 ${f.pulses}", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 11.sp)
                }
                // Colour bands for the global score: 70 and up is mint, 40–69 gold, below 40 pink;
                // for example 55 is drawn gold and 39 pink.
                val dnaColor = when {
                    f.global >= 70 -> TogezerMint
                    f.global >= 40 -> TogezerGold
                    else -> TogezerPink
                }
                Box(Modifier.size(44.dp).clip(CircleShape).background(dnaColor.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                    Text("${f.global}", color = dnaColor, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
            }
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One column per meeting type, in the order of types, so the columns line up
                // across cards.
                types.forEach { t ->
                    val score = f.typeScores[t] ?: 0
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(typeEmoji[t] ?: "📌", fontSize = 12.sp)
                        // Bar opacity is the score divided by 100: a score of 30 gives alpha 0.3,
                        // and 0 gives an invisible bar.
                        Spacer(Modifier.height(3.dp).fillMaxWidth().clip(RoundedCornerShape(2.dp)).background(accent.copy(alpha = score / 100f)))
                        Text("$score", color = OnSurfaceMuted.copy(alpha = 0.3f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
internal fun StreakCard(s: DNAStreak) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.04f)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(TogezerGold.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                // Falls back to the fire emoji when the badge is null or not one of the four known
                // keys.
                Text(s.badge?.let { badgeEmoji[it] } ?: "🔥", fontSize = 18.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(s.name, color = OnBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The day count is shown with a fixed French text rather than a string resource.
                Text("${s.totalDays} jours d'interaction", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The current streak is the headline number; totalDays above is the overall count.
                Text("🔥 ${s.streak}", color = TogezerGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
                // The raw badge key is shown in capitals, so an unknown badge still appears as
                // text here.
                s.badge?.let { Text(it.uppercase(), color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 9.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
internal fun SuggestionCard(s: DNASuggestion) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.04f)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).clip(CircleShape).background(accent.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                Text(s.name.take(1).uppercase(), color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(s.name, color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Only these two reason strings get their own label; any other value, including
                // the "possible_match" default from the loader, shows as "Possible".
                Text(when(s.reason) {
                    "strong_match" -> "⭐ Strong match"
                    "good_match" -> "✅ Good match"
                    else -> "🔹 Possible"
                }, color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 11.sp)
            }
            // The score is printed with a percent sign as received; it is not clamped.
            Text("${s.score}%", color = accent, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
internal fun EmptyState(emoji: String, title: String, sub: String) {
    // Vertical padding sets the message apart inside the list, since it is used as a list item.
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 40.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = OnSurfaceMuted.copy(alpha = 0.5f), fontWeight = FontWeight.Bold)
        Text(sub, color = OnSurfaceMuted.copy(alpha = 0.3f), fontSize = 12.sp)
    }
}
