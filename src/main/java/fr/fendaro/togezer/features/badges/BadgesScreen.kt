/*
 * Shows the signed-in user's badges. A LaunchedEffect fetches them once from the API, keyed by the
 * Firebase uid, and parses the JSON into BadgeData. The results go into remembered state that the
 * layout below reads, so the screen recomposes when the fetch writes to it. A spinner stands in
 * for the list until loading is cleared, after which BadgeCard draws each badge in order.
 */
package fr.fendaro.togezer.features.badges

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerViolet

import org.json.JSONArray

/**
 * Accent used in this file only for unlocked badges, on their progress bar and progress count.
 */
private val Mint = Color(0xFF2BD9A0)

@Composable
fun BadgesScreen(onBack: () -> Unit = {}) {
    // These four states are written by the effect below and read by the layout, and each write
    // triggers recomposition.
    var badges by remember { mutableStateOf<List<BadgeData>>(emptyList()) }
    var totalUnlocked by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }

    // With Unit as key the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        TogezerApi.get("/api/badges/$uid").onSuccess { json ->
            val arr = json.optJSONArray("badges") ?: JSONArray()
            // The opt* getters fill missing fields with defaults instead of throwing, and
            // progressRatio falls back to 0.0 before being narrowed to Float.
            badges = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                BadgeData(
                    o.optString("id"), o.optString("emoji"), o.optString("name"), o.optString("nameEN"),
                    o.optString("description"), o.optInt("threshold"), o.optInt("progress"),
                    o.optBoolean("unlocked"), o.optDouble("progressRatio", 0.0).toFloat()
                )
            }
            // Both counters stay 0 when the keys are absent, which the header bar below handles.
            totalUnlocked = json.optInt("totalUnlocked")
            total = json.optInt("total")
        }
        // Runs after both success and failure, because onSuccess only skips its block on failure.
        // A failed request therefore ends with the empty list and a "0/0" header.
        loading = false
    }

    // The whole screen is one scrolling column, so every badge card is composed at once by the
    // plain loop below rather than lazily.
    Column(Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null, tint = Color.White, modifier = Modifier.size(22.dp)) }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🏆", fontSize = 48.sp)
            Text("Mes Badges", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text("$totalUnlocked/$total débloqués", color = Color.White.copy(0.5f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Guards against dividing by zero before the data arrives. For example, 3 unlocked of
            // 12 gives 0.25, and total 0 gives 0f.
            LinearProgressIndicator(
                progress = { if (total > 0) totalUnlocked.toFloat() / total else 0f },
                modifier = Modifier.fillMaxWidth(0.7f).height(6.dp).clip(RoundedCornerShape(99.dp)),
                color = TogezerViolet, trackColor = Color.White.copy(0.06f)
            )
        }
        Spacer(Modifier.height(20.dp))

        // The spinner replaces the list only while the fetch is pending. The header above is shown
        // in both states.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = TogezerViolet)
            }
        } else {
            for (badge in badges) {
                BadgeCard(badge)
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Draws one badge, with every colour switched on unlocked. Locked cards get muted fills and are
 * faded to 60% opacity through graphicsLayer, which dims the whole card, including the emoji and
 * the bar.
 */
@Composable
private fun BadgeCard(badge: BadgeData) {
    Surface(
        Modifier.fillMaxWidth().then(if (!badge.unlocked) Modifier.graphicsLayer { alpha = 0.6f } else Modifier),
        shape = RoundedCornerShape(16.dp),
        color = if (badge.unlocked) TogezerViolet.copy(0.08f) else Color.White.copy(0.02f),
        border = BorderStroke(1.dp, if (badge.unlocked) TogezerViolet.copy(0.3f) else Color.White.copy(0.06f))
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(Modifier.size(44.dp), shape = RoundedCornerShape(12.dp),
                    color = if (badge.unlocked) TogezerViolet.copy(0.15f) else Color.White.copy(0.04f)) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(badge.emoji, fontSize = 22.sp) }
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the width left after the 44dp icon and 12dp
                // spacer, so long names wrap instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(badge.name, color = if (badge.unlocked) Color.White else Color.White.copy(0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        if (badge.unlocked) { Spacer(Modifier.width(4.dp)); Text("✅", fontSize = 10.sp) }
                    }
                    // The description is cut to two lines so cards keep a similar height.
                    Text(badge.description, color = Color.White.copy(0.35f), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The bar uses the server's progressRatio directly rather than computing progress
            // divided by threshold. The bar and the numbers below therefore come from separate
            // fields.
            LinearProgressIndicator(
                progress = { badge.progressRatio },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(99.dp)),
                color = if (badge.unlocked) Mint else Color.White.copy(0.15f),
                trackColor = Color.White.copy(0.06f)
            )
            Spacer(Modifier.height(4.dp))
            // The count sits at the left and the threshold at the right, for example "3" and "/
            // 10". Only the count turns mint when the badge is unlocked.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${badge.progress}", color = if (badge.unlocked) Mint else Color.White.copy(0.3f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text("/ ${badge.threshold}", color = Color.White.copy(0.2f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
