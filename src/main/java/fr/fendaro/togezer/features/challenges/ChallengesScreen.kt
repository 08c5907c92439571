/*
 * Shows the signed-in user's weekly challenges and a rewards catalogue, both loaded once from two
 * API endpoints when the screen enters composition. The JSON replies are mapped into ChallengeItem
 * and RewardItem lists held in remembered state, together with the week id, the completed count
 * and the point total. A loading flag shows a spinner until both requests have returned, and a
 * two-tab switch then picks which list is drawn. Tapping a challenge's points button passes the
 * item and the shared state holders to completeChallenge inside a coroutine, so that call can
 * write the week, list and counters directly.
 */
package fr.fendaro.togezer.features.challenges

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Short alias for the theme's mint colour, used for progress bars, the easy badge and
 * completed-card borders.
 */
private val Mint = TogezerMint

@Composable
fun ChallengesScreen(onBack: () -> Unit = {}) {
    // This scope is tied to the composition, so coroutines launched from taps are cancelled when
    // the screen leaves it.
    val scope = rememberCoroutineScope()
    // These four values are kept as State objects, not only as delegates, because the holders
    // themselves are passed to completeChallenge, which can then write them. Rewards, loading and
    // the tab stay plain delegates because only this function writes them.
    val weekIdState = remember { mutableStateOf("") }
    var weekId by weekIdState
    val challengesState = remember { mutableStateOf<List<ChallengeItem>>(emptyList()) }
    var challenges by challengesState
    var rewards by remember { mutableStateOf<List<RewardItem>>(emptyList()) }
    val completedCountState = remember { mutableIntStateOf(0) }
    var completedCount by completedCountState
    val totalPointsState = remember { mutableIntStateOf(0) }
    var totalPoints by totalPointsState
    // Starts true so the spinner shows on first frame, and is cleared at the end of the loading
    // effect.
    var loading by remember { mutableStateOf(true) }
    // Holds "challenges" or "rewards"; these literals must match the keys in the tab list and the
    // branch checks further down, or no list is drawn.
    var currentTab by remember { mutableStateOf("challenges") }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // With no signed-in user the effect ends here and no request is made.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect

        // Only the success branch writes state, so a failed call leaves the defaults in place:
        // empty lists, zero counts and an empty week id. With org.json, a missing key reads as ""
        // for optString, 0 for optInt and false for optBoolean.
        TogezerApi.get("/api/challenges/weekly?uid=$uid").onSuccess { json ->
            weekId = json.optString("weekId")
            completedCount = json.optInt("completedCount")
            // A missing or non-array "challenges" field falls back to an empty array, giving an
            // empty list rather than an error.
            val arr = json.optJSONArray("challenges") ?: JSONArray()
            // Each entry must be a JSON object, since getJSONObject throws a JSONException
            // otherwise.
            challenges = (0 until arr.length()).map { i ->
                val c = arr.getJSONObject(i)
                ChallengeItem(c.optString("id"), c.optString("title"), c.optString("description"),
                    c.optString("emoji"), c.optString("difficulty"), c.optInt("points"),
                    c.optString("category"), c.optString("hint"), c.optBoolean("completed"))
            }
        }

        // The rewards request starts only after the challenges request has finished, whatever its
        // outcome.
        TogezerApi.get("/api/challenges/rewards?uid=$uid").onSuccess { json ->
            totalPoints = json.optInt("totalPoints")
            // As with challenges, a missing "rewards" array yields an empty list.
            val arr = json.optJSONArray("rewards") ?: JSONArray()
            rewards = (0 until arr.length()).map { i ->
                val r = arr.getJSONObject(i)
                RewardItem(r.optString("id"), r.optString("name"), r.optInt("points"),
                    r.optString("emoji"), r.optString("partner"), r.optBoolean("available"))
            }
        }

        // Cleared after both requests whether or not they succeeded, so a failed load shows an
        // empty tab instead of the spinner.
        loading = false
    }

    // The background is applied before verticalScroll so it fills the viewport; the padding comes
    // after it, so it belongs to the scrolling content.
    Column(
        modifier = Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        TextButton(onClick = onBack) { Text("←") }

        // Header
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🏆", fontSize = 48.sp)
            Text("Défis Togezer", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Surface(
                shape = RoundedCornerShape(99.dp), color = Color.Yellow.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, Color.Yellow.copy(alpha = 0.3f))
            ) {
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("⭐", fontSize = 14.sp)
                    Spacer(Modifier.width(6.dp))
                    // This total comes from the rewards endpoint, not from the challenge list.
                    Text("$totalPoints points", color = Color.Yellow, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
            }

            Spacer(Modifier.height(10.dp))

            // Week progress
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Always six bars; bar i is mint when i < completedCount. For example a count of 2
                // lights bars 0 and 1 and leaves four dim, any count of 6 or more lights all six,
                // and zero or less lights none.
                repeat(6) { i ->
                    Box(modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(
                        if (i < completedCount) Mint else Color.White.copy(alpha = 0.1f)
                    ))
                }
            }
            // The denominator is fixed at 6 regardless of how many challenges the server returned.
            Text("$completedCount/6 complétés cette semaine", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(16.dp))

        // Tabs
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(12.dp)),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            // Each pair is the tab key and its label; tapping a box stores the key, and the
            // selected tab gets a violet background and full-white text.
            listOf("challenges" to "🎯 Défis", "rewards" to "🎁 Récompenses").forEach { (tab, label) ->
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.weight(1f).clickable { currentTab = tab }
                        .background(if (currentTab == tab) TogezerViolet.copy(alpha = 0.2f) else Color.Transparent, RoundedCornerShape(12.dp))
                        .padding(vertical = 12.dp)
                ) {
                    Text(label, color = if (currentTab == tab) Color.White else Color.White.copy(alpha = 0.4f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // While loading, the spinner replaces both tabs' contents; once loaded, a tab key other
        // than the two known ones draws nothing below.
        if (loading) {
            Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = TogezerViolet)
            }
        } else if (currentTab == "challenges") {
            // Completed cards are faded three ways: the whole card through a graphicsLayer alpha
            // of 0.7, a dimmer fill, and a faint mint border instead of a white one.
            challenges.forEach { item ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .then(if (item.completed) Modifier.graphicsLayer { alpha = 0.7f } else Modifier),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = if (item.completed) 0.02f else 0.04f),
                    border = BorderStroke(1.dp, (if (item.completed) Mint else Color.White).copy(alpha = if (item.completed) 0.15f else 0.08f))
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.emoji, fontSize = 28.sp)
                        Spacer(Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A completed title is dimmed and struck through.
                                Text(item.title, color = if (item.completed) Color.White.copy(alpha = 0.5f) else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                    textDecoration = if (item.completed) TextDecoration.LineThrough else TextDecoration.None)
                                // The same when on difficulty picks the label, badge fill and text
                                // colour: "easy" gives Facile in mint, "hard" gives Difficile in
                                // coral, and anything else, including the "" read from a missing
                                // field, gives Moyen in gold.
                                Text(when (item.difficulty) { "easy" -> "Facile"; "hard" -> "Difficile"; else -> "Moyen" },
                                    modifier = Modifier.background(
                                        when (item.difficulty) { "easy" -> Mint; "hard" -> TogezerCoral; else -> TogezerGold }.copy(alpha = 0.15f),
                                        RoundedCornerShape(6.dp)
                                    ).padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = when (item.difficulty) { "easy" -> Mint; "hard" -> TogezerCoral; else -> TogezerGold },
                                    fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                            // Long descriptions are cut at two lines.
                            Text(item.description, color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, maxLines = 2)
                            // The hint shows only for open challenges with a non-blank hint.
                            if (item.hint.isNotBlank() && !item.completed) {
                                Text("💡 ${item.hint}", color = TogezerViolet.copy(alpha = 0.7f), fontSize = 10.sp)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        // A completed challenge shows a check mark and no button, so completion
                        // can only be requested here for open ones.
                        if (item.completed) {
                            Text("✅", fontSize = 24.sp)
                        } else {
                            // The button runs completeChallenge in the screen's scope, passing the
                            // item together with the state holders it may update.
                            Surface(
                                modifier = Modifier.size(44.dp).clickable { scope.launch {
                                    // The server records the completion; the challenge is marked
                                    // done and its awarded points credited only once it accepts.
                                    completeChallenge(item, weekIdState, challengesState, completedCountState, totalPointsState)
                                } },
                                shape = RoundedCornerShape(12.dp), color = Color.Yellow.copy(alpha = 0.12f),
                                border = BorderStroke(1.dp, Color.Yellow.copy(alpha = 0.3f))
                            ) {
                                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        // The challenge's point value is shown with a plus sign,
                                        // as the amount the challenge is worth.
                                        Text("+${item.points}", color = Color.Yellow, fontSize = 12.sp, fontWeight = FontWeight.Black)
                                        Text("pts", color = Color.Yellow.copy(alpha = 0.6f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (currentTab == "rewards") {
            // Reward cards have no click handler; unavailable ones are faded to alpha 0.5 with a
            // dimmer fill and a white rather than yellow border.
            rewards.forEach { item ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .then(if (!item.available) Modifier.graphicsLayer { alpha = 0.5f } else Modifier),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = if (item.available) 0.04f else 0.02f),
                    border = BorderStroke(1.dp, (if (item.available) Color.Yellow else Color.White).copy(alpha = if (item.available) 0.2f else 0.06f))
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.emoji, fontSize = 28.sp)
                        Spacer(Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.name, color = if (item.available) Color.White else Color.White.copy(alpha = 0.4f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // The partner string is shown under the name as-is, and is empty when
                            // the field is missing.
                            Text(item.partner, color = Color.White.copy(alpha = 0.3f), fontSize = 11.sp)
                        }
                        // The points badge switches between yellow and faint white on the same
                        // availability flag as the card.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = (if (item.available) Color.Yellow else Color.White).copy(alpha = if (item.available) 0.12f else 0.03f),
                            border = BorderStroke(1.dp, (if (item.available) Color.Yellow else Color.White).copy(alpha = if (item.available) 0.3f else 0.06f))
                        ) {
                            Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                // Reward costs are shown without a plus sign, unlike challenge
                                // points.
                                Text("${item.points}", color = if (item.available) Color.Yellow else Color.White.copy(alpha = 0.3f), fontSize = 14.sp, fontWeight = FontWeight.Black)
                                Text("pts", color = if (item.available) Color.Yellow.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.2f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
