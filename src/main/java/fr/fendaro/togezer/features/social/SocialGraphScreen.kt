/*
 * Shows a statistics screen for one band. When it first appears for a given band id, it fetches
 * that band's stats for the signed-in user from TogezerApi. It then shows a header, a six-tile
 * grid, an optional awards list, an optional "days since last outing" card and a prompt to
 * organise an outing. Two remembered values, `stats` and `loading`, carry the fetch result from
 * the effect into the layout. `StatCard` draws each grid tile, and leaving the screen or
 * organising goes through the caller's `onBack` and `onOrganize` callbacks.
 */
package fr.fendaro.togezer.features.social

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import org.json.JSONObject

/**
 * File-level alias for the mint colour, used by the grid colour list and by the days card.
 */
private val Mint = TogezerMint

@Composable
fun SocialGraphScreen(
    bandId: String,
    bandName: String,
    onBack: () -> Unit = {},
    onOrganize: () -> Unit = {}
) {
    // Holds the "stats" object from the response. It stays null if the request does not succeed or
    // the key is absent.
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the spinner is shown on the very first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }

    // Keyed on `bandId`, so a different band id cancels this block and starts a new fetch. The
    // keys are not reset, so the previous values stay until the new fetch changes them.
    LaunchedEffect(bandId) {
        // With no signed-in user, the effect ends here without touching `stats` or `loading`.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        // Only the success branch writes `stats`, and it replaces it with whatever `optJSONObject`
        // finds, null included.
        TogezerApi.get("/api/social-graph/$bandId?uid=$uid").onSuccess { json ->
            stats = json.optJSONObject("stats")
        }
        // Runs after the call whatever its outcome, so the spinner always gives way once a request
        // has been made.
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        TextButton(onClick = onBack) { Text("← Retour", color = TogezerViolet, fontSize = 14.sp) }

        // There are three outcomes here: still loading shows the spinner, loaded with null stats
        // shows only the back button, and loaded with stats shows the full content.
        if (loading) { Box(Modifier.fillMaxWidth().padding(60.dp), Alignment.Center) { CircularProgressIndicator(color = TogezerViolet) } }
        else stats?.let { s ->
            // Header
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("📊", fontSize = 48.sp)
                // Prefers the band name sent by the server and falls back to the `bandName`
                // parameter when the key is missing.
                Text(s.optString("bandName", bandName), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("L'histoire de ta bande", color = Color.White.copy(0.5f), fontSize = 14.sp)
                // `optInt` yields 0 for a missing or non-numeric key, so the label reads "0
                // membres" rather than failing. The same holds for every grid value below.
                Text("👥 ${s.optInt("memberCount")} membres", color = TogezerViolet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(20.dp))

            // Stats grid
            val statItems = listOf(
                Triple("📅", s.optInt("totalEvents").toString(), "sorties"),
                Triple("⏱️", "${s.optInt("totalHours")}h", "ensemble"),
                Triple("🚗", "${s.optInt("totalKm")} km", "parcourus"),
                Triple("🍽️", s.optInt("totalPlaces").toString(), "lieux"),
                Triple("🏙️", s.optInt("totalCities").toString(), "villes"),
                Triple("📸", s.optInt("totalPhotos").toString(), "photos")
            )

            // Parallel to `statItems`, with six entries each, so each tile gets its own colour. A
            // seventh stat without a seventh colour would index past the end.
            val colors = listOf(TogezerViolet, TogezerCoral, Mint, TogezerGold, TogezerCyan, TogezerPink)

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // `weight(1f)` on each of the three tiles splits the row width equally after the 8
                // dp gaps.
                statItems.take(3).forEachIndexed { i, (e, v, l) ->
                    StatCard(e, v, l, colors[i], Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // `drop(3)` restarts `i` at 0, hence the +3 offset. For example, "lieux" is `i` =
                // 0 here and takes `colors[3]`, which is TogezerGold.
                statItems.drop(3).forEachIndexed { i, (e, v, l) ->
                    StatCard(e, v, l, colors[i + 3], Modifier.weight(1f))
                }
            }

            Spacer(Modifier.height(20.dp))

            // Awards
            s.optJSONArray("awards")?.let { awards ->
                if (awards.length() > 0) {
                    // The section only appears when "awards" exists and has at least one element.
                    Text("🏆 Palmarès", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(8.dp))
                    for (i in 0 until awards.length()) {
                        // `getJSONObject` throws if an element is not an object, unlike the
                        // lenient `opt` lookups used elsewhere.
                        val a = awards.getJSONObject(i)
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White.copy(0.04f),
                            border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(0.08f))
                        ) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                // `optString` returns an empty string for a missing key, so an
                                // incomplete award shows blank text rather than failing.
                                Text(a.optString("emoji"), fontSize = 28.sp)
                                Spacer(Modifier.width(14.dp))
                                Column {
                                    Text(a.optString("title"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                                    Text(a.optString("subtitle"), color = Color.White.copy(0.5f), fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Distance emotionnelle
            val days = s.optInt("daysSinceLastEvent", -1)
            // The default of -1 hides the card when the key is missing. A value of 0 hides it as
            // well.
            if (days > 0) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = TogezerViolet.copy(0.1f),
                    border = androidx.compose.foundation.BorderStroke(1.dp, TogezerViolet.copy(0.2f))
                ) {
                    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // More than 60 days gives 😢, 31 to 60 gives 🤔, and 1 to 30 gives 😊. For
                        // example, 45 days shows 🤔 with a coral number.
                        Text(if (days > 60) "😢" else if (days > 30) "🤔" else "😊", fontSize = 40.sp)
                        Row {
                            Text("Cela fait ", color = Color.White.copy(0.6f), fontSize = 16.sp)
                            // The colour switches at the same 30-day threshold as the middle
                            // emoji, so 30 days still shows in mint.
                            Text("$days", color = if (days > 30) TogezerCoral else Mint, fontSize = 24.sp, fontWeight = FontWeight.Black)
                            Text(" jours", color = Color.White.copy(0.6f), fontSize = 16.sp)
                        }
                        Text("que vous ne vous êtes pas vus", color = Color.White.copy(0.4f), fontSize = 14.sp)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Quick CTA
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onOrganize),
                shape = RoundedCornerShape(18.dp),
                color = TogezerViolet.copy(0.12f),
                border = androidx.compose.foundation.BorderStroke(1.dp, TogezerViolet.copy(0.3f))
            ) {
                // Taps anywhere on the enclosing Surface call `onOrganize`. The Row lays out the
                // icon, the two lines of text (which take the remaining width through `weight`)
                // and the arrow.
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("🎯", fontSize = 28.sp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Organiser une sortie", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                        Text("Votez pour la prochaine !", color = Color.White.copy(0.5f), fontSize = 12.sp)
                    }
                    Text("→", color = TogezerViolet, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun StatCard(emoji: String, value: String, label: String, color: Color, modifier: Modifier) {
    // The tile is tinted from one colour: 8% alpha for the fill, 20% for the border and full
    // strength for the value. Its width comes from the caller's modifier, such as the row
    // `weight`.
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = color.copy(0.08f),
        border = androidx.compose.foundation.BorderStroke(1.dp, color.copy(0.2f))) {
        Column(Modifier.padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 22.sp)
            Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(label, color = Color.White.copy(0.4f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}
