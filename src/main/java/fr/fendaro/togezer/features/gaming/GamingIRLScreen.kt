/*
 * Shows a band's gaming screen with three tabs: a leaderboard loaded through TogezerApi when the
 * screen opens, a tournament bracket, and a recap fetched on demand. GamingIRLScreen holds all the
 * state (selected tab, loading flag, leaderboard rows, stats, bracket and recap) and passes plain
 * maps down to the private content composables, which only render. JSON responses are flattened
 * into Map<String, Any> values with fixed keys, and the content functions read them back with
 * casts and defaults. A spinner covers every tab until the first leaderboard request ends. The
 * recap is requested only when the user taps the generate button, and a successful result replaces
 * that button with a card.
 */
package fr.fendaro.togezer.features.gaming

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * GamingIRLScreen — Leaderboard, bracket, recap.
 */

internal val Violet = TogezerMint
/**
 * Coral colours loss counts, the recap's best-moment line and part of the recap card gradient.
 */
internal val Coral = TogezerPink
/**
 * Mint and Violet both resolve to TogezerMint, so win counts use the same colour as the tab
 * highlight and the spinner.
 */
private val Mint = TogezerMint
/**
 * Gold colours the rank-1 label and the rank-1 row border.
 */
private val Gold = TogezerGold

/**
 * bandId keys the leaderboard load and is sent with every recap request. eventId is added to the
 * recap request only when non-null. bandName is shown under the title.
 */
@Composable
fun GamingIRLScreen(
    bandId: String,
    bandName: String = "",
    eventId: String? = null,
    eventTitle: String? = null,
    onDismiss: () -> Unit = {},
) {
    // This scope is tied to the screen's composition and runs both the initial load and recap
    // requests started from the button callback.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Switching tabs only changes which content is drawn and sends no new request.
    var tab by remember { mutableStateOf(GamingTab.LEADERBOARD) }
    // Stays true until the first leaderboard request returns or throws.
    var isLoading by remember { mutableStateOf(true) }
    // Each row is a map with the keys name, wins, losses, winrate, rank, medal and streak, which
    // LeaderboardContent reads back by the same names.
    var leaderboard by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Stays empty unless the response carries a stats object; in that case each StatPill falls
    // back to "0".
    var stats by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    // While null, BracketContent shows its "no tournament" placeholder.
    var bracket by remember { mutableStateOf<Map<String, Any>?>(null) }
    // While null, RecapContent shows the generate button; once set, it shows the recap card
    // instead.
    var recap by remember { mutableStateOf<Map<String, Any>?>(null) }

    // Keyed on bandId. Because the job is launched in scope rather than the effect's coroutine, it
    // lives until the screen leaves composition instead of ending when the key changes.
    LaunchedEffect(bandId) {
        // The load runs in the screen's scope, not in the effect's own coroutine
        scope.launch {
            try {
                // If getOrNull yields null, or "ok" is missing or false, nothing is assigned and
                // the lists keep their empty defaults.
                val r = TogezerApi.get("/api/gaming/leaderboard/$bandId")
                r.getOrNull()?.let { obj ->
                    if (obj.optBoolean("ok", false)) {
                        // A missing array leaves leaderboard empty, which shows the "Aucun score
                        // enregistré" placeholder.
                        val lb = obj.optJSONArray("leaderboard")
                        lb?.let { arr ->
                            leaderboard = (0 until arr.length()).map { i ->
                                val e = arr.getJSONObject(i)
                                // The opt getters fall back to "" or 0 for missing fields. rank
                                // falls back to the 1-based position, so a third entry without a
                                // rank gets 3. medal falls back to "" and streak to 0.
                                mapOf("name" to e.optString("name"), "wins" to e.optInt("wins"),
                                    "losses" to e.optInt("losses"), "winrate" to e.optInt("winrate"),
                                    "rank" to e.optInt("rank", i + 1), "medal" to e.optString("medal", ""),
                                    "streak" to e.optInt("streak", 0))
                            }
                        }
                        // stats is replaced only when the object is present, so a response without
                        // it keeps the empty map.
                        obj.optJSONObject("stats")?.let { s ->
                            stats = mapOf("totalMatches" to s.optInt("totalMatches"),
                                "totalPlayers" to s.optInt("totalPlayers"),
                                "totalGames" to s.optInt("totalGames"))
                        }
                    }
                }
            } catch (_: Exception) {}
            // Reached after success, after a non-ok response and after a swallowed exception, so
            // the spinner always ends once the request finishes.
            isLoading = false
        }
    }

    // A single scroll state covers the whole column, so the header and tabs scroll away with the
    // content.
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TogezerNight)
            .verticalScroll(scrollState),
    ) {
        // Header
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🎮", fontSize = 48.sp)
            Text("Gaming IRL", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(bandName, color = Violet, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(16.dp))

        // Tab selector
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(12.dp)),
        ) {
            // Draws one equal-width cell per GamingTab entry, in declaration order; tapping a cell
            // makes it the current tab.
            GamingTab.entries.forEach { t ->
                val selected = tab == t
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { tab = t },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Violet.copy(alpha = 0.2f) else Color.Transparent,
                ) {
                    Column(
                        modifier = Modifier.padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Removes the emoji from the accessibility tree so screen readers announce
                        // only the label.
                        Text(t.emoji, fontSize = 16.sp, modifier = Modifier.clearAndSetSemantics {})
                        Text(
                            t.label,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (tab == t) Color.White else Color.White.copy(alpha = 0.4f),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // While loading, the spinner replaces the content of whichever tab is selected, including
        // the recap tab.
        if (isLoading) {
            Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Violet)
            }
        } else {
            when (tab) {
                GamingTab.LEADERBOARD -> LeaderboardContent(leaderboard, stats)
                GamingTab.BRACKET -> BracketContent(bracket)
                // The trailing lambda is the generate callback. Each tap launches a new request,
                // and the last one to succeed sets recap.
                GamingTab.RECAP -> RecapContent(recap, context) {
                    scope.launch {
                        try {
                            // When eventId is null, its key is omitted entirely rather than sent
                            // as a JSON null.
                            val params = JSONObject().apply {
                                put("bandId", bandId)
                                if (eventId != null) put("eventId", eventId)
                            }
                            val r = TogezerApi.post("/api/gaming/recap", params)
                            // Unlike the leaderboard load, the response is not checked for an "ok"
                            // flag. On failure or exception, recap stays as it was and the button
                            // remains.
                            r.getOrNull()?.let { obj ->
                                recap = mapOf(
                                    "emoji" to obj.optString("emoji", "🎮"),
                                    "title" to obj.optString("title"),
                                    "narrative" to obj.optString("narrative"),
                                    "bestMoment" to obj.optString("bestMoment"),
                                    "nextChallenge" to obj.optString("nextChallenge"),
                                    "shareText" to obj.optString("shareText"),
                                )
                                // recap!! refers to the map assigned just above. The MVP is
                                // appended as a nested map with the keys name and reason, which
                                // RecapContent finds through a Map<*, *> cast.
                                obj.optJSONObject("mvp")?.let { m ->
                                    recap = recap!! + ("mvp" to mapOf("name" to m.optString("name"), "reason" to m.optString("reason")))
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
        }

        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun LeaderboardContent(list: List<Map<String, Any>>, stats: Map<String, Any>) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Stats row
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Values are turned into text with toString; a missing key shows "0". Before stats
            // load, all three pills read "0".
            StatPill("🎮", stats["totalMatches"]?.toString() ?: "0", "matchs", Modifier.weight(1f))
            StatPill("👥", stats["totalPlayers"]?.toString() ?: "0", "joueurs", Modifier.weight(1f))
            StatPill("🕹️", stats["totalGames"]?.toString() ?: "0", "jeux", Modifier.weight(1f))
        }

        Spacer(Modifier.height(12.dp))

        if (list.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎮", fontSize = 40.sp)
                    Text("Aucun score enregistré", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.5f))
                }
            }
        } else {
            list.forEachIndexed { i, entry ->
                val rank = (entry["rank"] as? Int) ?: (i + 1)
                val medal = entry["medal"] as? String ?: ""
                val streak = (entry["streak"] as? Int) ?: 0
                // Ranks 1 to 3 get a tinted background, and only rank 1 gets a gold border.
                val bg = if (rank <= 3) Violet.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.03f)
                val borderColor = if (rank == 1) Gold.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.06f)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(bg, RoundedCornerShape(14.dp))
                        .border(1.dp, borderColor, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the medal when it is non-empty, otherwise "#rank". For example, rank 5
                    // with no medal shows "#5" at 14sp, while the top three use 24sp.
                    Text(
                        medal.ifEmpty { "#$rank" },
                        fontSize = if (rank <= 3) 24.sp else 14.sp,
                        fontWeight = FontWeight.Black,
                        color = when (rank) {
                            // Ranks 1 and 3 resolve to the same colour, because Gold is
                            // TogezerGold.
                            1 -> Gold
                            2 -> Color.Gray
                            3 -> TogezerGold
                            else -> Color.White.copy(alpha = 0.4f)
                        },
                        modifier = Modifier.width(40.dp),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(entry["name"]?.toString() ?: "?", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Missing counts show as 0, for example "0W", "0L" and "0%".
                            Text("${entry["wins"] ?: 0}W", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Mint)
                            Text("${entry["losses"] ?: 0}L", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Coral)
                            Text("${entry["winrate"] ?: 0}%", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.5f))
                        }
                    }
                    // Only streaks of 2 or more get a badge; for example, a streak of 3 shows
                    // "🔥3".
                    if (streak >= 2) {
                        Text("🔥$streak", fontSize = 12.sp, fontWeight = FontWeight.Black, color = TogezerGold)
                    }
                }
            }
        }
    }
}

@Composable
private fun BracketContent(bracket: Map<String, Any>?) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // A null bracket shows a placeholder with an icon and the "Aucun tournoi en cours"
        // message.
        if (bracket == null) {
            Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📊", fontSize = 40.sp)
                    Text("Aucun tournoi en cours", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.5f))
                }
            }
        }
    }
}

/**
 * Renders a recap map as a card, or a generate button when no recap exists. context is used only
 * by the copy action, and onGenerate is called when the button is pressed.
 */
@Composable
private fun RecapContent(recap: Map<String, Any>?, context: Context, onGenerate: () -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // A non-null recap shows the card; null shows the generate button.
        if (recap != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(listOf(Violet.copy(alpha = 0.1f), Coral.copy(alpha = 0.08f))),
                        RoundedCornerShape(18.dp),
                    ),
                shape = RoundedCornerShape(18.dp),
                color = Color.Transparent,
                border = androidx.compose.foundation.BorderStroke(1.dp, Violet.copy(alpha = 0.2f)),
            ) {
                Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Missing keys fall back to the game emoji and to empty title and narrative
                    // text.
                    Text(recap["emoji"]?.toString() ?: "🎮", fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(recap["title"]?.toString() ?: "", fontSize = 18.sp, fontWeight = FontWeight.Black, color = Color.White, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(6.dp))
                    Text(recap["narrative"]?.toString() ?: "", fontSize = 14.sp, color = Color.White.copy(alpha = 0.7f), textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))

                    (recap["mvp"] as? Map<*, *>)?.let { mvp ->
                        AwardRow("👑", "MVP", mvp["name"]?.toString() ?: "", mvp["reason"]?.toString() ?: "")
                    }

                    (recap["bestMoment"] as? String)?.let { bm ->
                        Spacer(Modifier.height(8.dp))
                        Text("🔥 $bm", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Coral, textAlign = TextAlign.Center)
                    }

                    (recap["shareText"] as? String)?.let { shareText ->
                        Spacer(Modifier.height(12.dp))
                        // Copies the share text to the system clipboard under the label "recap"
                        // and confirms with a short toast.
                        TextButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("recap", shareText))
                            Toast.makeText(context, "Copié !", Toast.LENGTH_SHORT).show()
                        }) {
                            // The button label comes from
                            // ComposableSingletonsGamingIRLScreen.copyButtonContent, which
                            // receives the button's RowScope receiver.
                            ComposableSingletonsGamingIRLScreen.copyButtonContent(this)
                        }
                    }
                }
            }
        } else {
            // The container is transparent and the padding is zero, so everything visible comes
            // from recapButtonContent.
            Button(
                onClick = onGenerate,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
            ) {
                ComposableSingletonsGamingIRLScreen.recapButtonContent(this)
            }
        }
    }
}

@Composable
private fun StatPill(emoji: String, value: String, label: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.04f)) {
        Column(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(emoji, fontSize = 16.sp)
            Text(value, fontSize = 14.sp, fontWeight = FontWeight.Black, color = Color.White)
            Text(label, fontSize = 9.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.4f))
        }
    }
}

@Composable
private fun AwardRow(emoji: String, title: String, name: String, reason: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 20.sp)
        Spacer(Modifier.width(8.dp))
        Column {
            Text("$title — $name", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text(reason, fontSize = 11.sp, color = Color.White.copy(alpha = 0.5f))
        }
    }
}
