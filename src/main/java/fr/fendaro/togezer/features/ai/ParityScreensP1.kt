/*
 * Shows two full-screen Compose views for a band: a living-organism dashboard and a Gaming IRL
 * page. Each screen keeps its data in remembered Compose state. Each starts one LaunchedEffect
 * keyed on bandId to fetch that data, then clears a loading flag that gates everything below the
 * header. The organism screen reads bands/{bandId}/vital/current from Firestore, uses
 * fetchVitalMap when that document is absent, and drives a heartbeat animation from the returned
 * BPM. The gaming screen sits behind the GAMING_IRL feature flag and, when enabled, loads a
 * leaderboard and recaps from TogezerApi into two switchable tabs. Both call awardPoints once
 * their fetch finishes without throwing.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.organism.fetchVitalMap
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Short file-private aliases for the theme colours referenced by the screens below.
 */
private val Mint = TogezerMint
private val Pink = TogezerPink
private val Cyan = TogezerCyan
private val Gold = TogezerGold
private val Night = TogezerNight

// ── 1. Band Organism ──────────────────────────────────────────────────────

@Composable
fun BandOrganismScreen(bandId: String, bandName: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These initial values are what the screen shows if the fetch fails: score 0, 50 BPM, quiet
    // status and the sleeping emoji. The LaunchedEffect overwrites them from the fetched map.
    var vitalScore by remember { mutableIntStateOf(0) }
    var bpm by remember { mutableIntStateOf(50) }
    var status by remember { mutableStateOf("quiet") }
    var emoji by remember { mutableStateOf("😴") }
    var personalityEmoji by remember { mutableStateOf("🌱") }
    var personalityLabel by remember { mutableStateOf("") }
    var personalityDesc by remember { mutableStateOf("") }
    var eventScore by remember { mutableIntStateOf(0) }
    var messageScore by remember { mutableIntStateOf(0) }
    var proximityScore by remember { mutableIntStateOf(0) }
    var contentScore by remember { mutableIntStateOf(0) }
    var engagementScore by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }

    val infiniteTransition = rememberInfiniteTransition(label = "heartbeat")
    // The half-cycle duration is 60000 / max(bpm, 40) ms with integer division. So 50 BPM gives
    // 1200 ms up and 1200 ms back, and 70 BPM gives 857 ms. Anything below 40, including zero or
    // negative values, is clamped to 1500 ms, which also rules out a division by zero.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.15f,
        animationSpec = infiniteRepeatable(animation = tween(60000 / Math.max(bpm, 40), easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "scale",
    )

    // Keyed on bandId, so the fetch runs once per band and restarts if the id changes. Results are
    // written straight into the state vars above.
    LaunchedEffect(bandId) {
        try {
            val vital = FirebaseFirestore.getInstance().collection("bands").document(bandId)
                .collection("vital").document("current").get().await()
            // Les bandes qui vivent dans `groups` n'ont pas de bands/{id}/vital : leur fiche vient du serveur.
            run {
                // A present document whose data is null yields an empty map, so every field takes
                // its default. Only a missing document goes to fetchVitalMap.
                val data = if (vital.exists()) vital.data ?: emptyMap<String, Any>() else fetchVitalMap(bandId)
                // Numbers are read through safe casts to Long, which is how Firestore returns
                // whole numbers. A missing key or a value of another type, such as a Double, falls
                // back to the default instead of throwing.
                vitalScore = (data["vitalScore"] as? Long)?.toInt() ?: 0
                bpm = (data["bpm"] as? Long)?.toInt() ?: 50
                status = data["state"] as? String ?: "quiet"
                emoji = data["emoji"] as? String ?: "😴"
                // breakdown and personality are nested maps. When either is absent or not a map,
                // an empty map makes each sub-score 0 and the personality label blank, which hides
                // the personality card.
                val bd = data["breakdown"] as? Map<String, Any> ?: emptyMap()
                eventScore = (bd["eventScore"] as? Long)?.toInt() ?: 0
                messageScore = (bd["messageScore"] as? Long)?.toInt() ?: 0
                proximityScore = (bd["proximityScore"] as? Long)?.toInt() ?: 0
                contentScore = (bd["contentScore"] as? Long)?.toInt() ?: 0
                engagementScore = (bd["engagementScore"] as? Long)?.toInt() ?: 0
                val p = data["personality"] as? Map<String, Any> ?: emptyMap()
                personalityEmoji = p["emoji"] as? String ?: "🌱"
                personalityLabel = p["label"] as? String ?: ""
                personalityDesc = p["description"] as? String ?: ""
            }
            // Reached only when the read and the parsing did not throw, so a failed fetch awards
            // nothing.
            awardPoints(5, context.getString(R.string.parity_screens_p1_organisme_social))
        } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        // Runs after success or after a swallowed failure, so the spinner ends in both cases
        // unless the effect was cancelled.
        loading = false
    }

    // Maps the fetched state string to a localised label. Unknown states are shown as the raw
    // string.
    val stateLabel = when (status) { "fading" -> stringResource(R.string.parity_screens_p1_s_eteint); "hibernating" -> stringResource(R.string.parity_screens_p1_hibernation); "quiet" -> stringResource(R.string.parity_screens_p1_au_calme); "healthy" -> stringResource(R.string.parity_screens_p1_en_forme); "thriving" -> stringResource(R.string.parity_screens_p1_en_feu); else -> status }

    Column(
        modifier = Modifier.fillMaxSize().background(Night).verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.parity_screens_p1__retour), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp) }

        // Heart + vitals
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(bandName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))

            // Column is inline, so this return leaves the whole composable. The heart, personality
            // card and breakdown are not composed until loading is false. Meanwhile only the back
            // button, band name and spinner show.
            if (loading) { CircularProgressIndicator(color = Mint, modifier = Modifier.padding(40.dp)); return }

            Text("🫀", fontSize = 64.sp, modifier = Modifier.scale(scale))
            Spacer(Modifier.height(8.dp))
            Text("$bpm BPM", color = Mint, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(4.dp))
            // clearAndSetSemantics makes accessibility services read only the label, without the
            // emoji.
            Text("$emoji $stateLabel", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clearAndSetSemantics { contentDescription = stateLabel })
            Text(stringResource(R.string.parity_screens_p1_score_vital) + " : $vitalScore/100", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        }

        Spacer(Modifier.height(20.dp))

        // Personality card
        if (personalityLabel.isNotBlank()) {
            // The card only appears when the fetched personality has a non-blank label. The
            // description line inside is dropped separately when blank.
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Mint.copy(alpha = 0.08f), border = BorderStroke(1.dp, Mint.copy(alpha = 0.2f))) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("$personalityEmoji $personalityLabel", color = Mint, fontSize = 16.sp, fontWeight = FontWeight.Black, modifier = Modifier.clearAndSetSemantics { contentDescription = personalityLabel })
                    if (personalityDesc.isNotBlank()) Text(personalityDesc, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Vital signs breakdown
        Text(stringResource(R.string.parity_screens_p1_signaux_vitaux), color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Spacer(Modifier.height(8.dp))

        // Each row pairs an icon, a label and a sub-score expected on a 0–100 scale. The list is
        // rebuilt on every recomposition from the current state values.
        listOf(
            Triple("📅", stringResource(R.string.parity_screens_p1_evenements), eventScore),
            Triple("💬", stringResource(R.string.parity_screens_p1_messages), messageScore),
            Triple("📍", stringResource(R.string.parity_screens_p1_proximite), proximityScore),
            Triple("📸", stringResource(R.string.parity_screens_p1_contenu), contentScore),
            Triple("🔥", "Engagement", engagementScore),
        ).forEach { (ico, label, score) ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(ico, fontSize = 16.sp, modifier = Modifier.width(24.dp))
                Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(90.dp))
                Box(modifier = Modifier.weight(1f).height(8.dp).background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(4.dp))) {
                    // The fill fraction is score/100 clamped to [0, 1]. A score of 45 fills 45% of
                    // the track, 130 fills it fully, and a negative score leaves it empty.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth((score / 100f).coerceIn(0f, 1f)).background(Mint, RoundedCornerShape(4.dp)))
                }
                // Shows the raw score, so a value outside 0–100 is printed even though the bar is
                // clamped.
                Text("$score", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(30.dp).padding(start = 6.dp))
            }
        }
    }
}

// ── 2. Gaming IRL ─────────────────────────────────────────────────────────

@Composable
fun GamingIRLScreen(bandId: String, bandName: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key, so the service is created once for this screen's composition and is not
    // rebuilt if the context changes.
    val featuresService = remember { FeatureFlagsService(context) }

    // Gate: feature flag gaming_irl
    if (!featuresService.isEnabled(FeatureFlag.GAMING_IRL)) {
        // With the flag off, this placeholder is the entire screen, and the early return below
        // skips all state, network calls and points. The flag is checked again on every
        // recomposition.
        Column(
            modifier = Modifier.fillMaxSize().background(Night),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("🎮", fontSize = 56.sp)
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.parity_screens_p1_bientot_disponible), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(stringResource(R.string.parity_screens_p1_defie_tes_amis_en_vrai), color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
        }
        return
    }

    var tab by remember { mutableStateOf(0) } // 0=leaderboard, 1=recaps
    var leaderboard by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var recaps by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Both requests run one after the other inside a single try. A non-success Result just leaves
    // that list empty and moves on. A thrown exception skips everything after it, including
    // awardPoints.
    LaunchedEffect(bandId) {
        try {
            val lbRes = TogezerApi.get("/api/gaming/leaderboard/$bandId")
            // A missing leaderboard array becomes an empty JSONArray, so the mapping yields an
            // empty list instead of failing.
            if (lbRes.isSuccess) { val arr = lbRes.getOrThrow().optJSONArray("leaderboard") ?: JSONArray(); leaderboard = (0 until arr.length()).map { arr.getJSONObject(it) } }
            // uid is read from the signed-in Firebase user, or an empty string when nobody is
            // signed in.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
            // Recaps are requested by POST, with a JSON body holding only the bandId.
            val rcRes = TogezerApi.post("/api/gaming/recap", JSONObject().put("bandId", bandId))
            if (rcRes.isSuccess) { val arr = rcRes.getOrThrow().optJSONArray("recaps") ?: JSONArray(); recaps = (0 until arr.length()).map { arr.getJSONObject(it) } }
            // Called even if one or both Results were unsuccessful, as long as nothing threw.
            awardPoints(5, context.getString(R.string.parity_screens_p1_gaming_irl))
        } catch (_: Exception) {}
        // Reached on both success and a swallowed failure, which ends the spinner.
        loading = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Night).verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.parity_screens_p1__retour), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp) }

        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🎮", fontSize = 56.sp)
            Text("Gaming IRL", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(bandName, color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
        }
        Spacer(Modifier.height(16.dp))

        // Tab selector
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Each button writes its index into tab. The selected one gets a gold-tinted container
            // and gold text.
            listOf(0 to stringResource(R.string.parity_screens_p1_classement), 1 to stringResource(R.string.parity_screens_p1_recaps)).forEach { (v, lbl) ->
                Button(
                    onClick = { tab = v },
                    colors = ButtonDefaults.buttonColors(containerColor = if (tab == v) Gold.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.06f)),
                    shape = RoundedCornerShape(12.dp), modifier = Modifier.padding(horizontal = 4.dp),
                ) { Text(lbl, color = if (tab == v) Gold else Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Spacer(Modifier.height(16.dp))

        // As in the organism screen, this return ends the composable early, so neither tab's
        // content is composed while loading.
        if (loading) { Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Gold) }; return }

        when (tab) {
            0 -> { // Leaderboard
                // The hint shows only when the list is empty. In that case forEachIndexed below
                // draws nothing.
                if (leaderboard.isEmpty()) Text(stringResource(R.string.parity_screens_p1_pas_encore_de_scores_lance_un), color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                // Entries are shown in the order the server returned them. Indexes 0–2 get medals,
                // a gold tint and larger text; index 3 shows "4", and so on.
                leaderboard.forEachIndexed { idx, e ->
                    val rank = when (idx) { 0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> "${idx + 1}" }
                    Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(12.dp), color = if (idx < 3) Gold.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.04f)) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(rank, fontSize = if (idx < 3) 24.sp else 14.sp, modifier = Modifier.width(36.dp))
                            // optString and optInt fall back to "?" and 0 when the name or wins
                            // key is missing. The score below falls back to 0 the same way.
                            Column(modifier = Modifier.weight(1f)) { Text(e.optString("name", "?"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text("${e.optInt("wins")} ${stringResource(R.string.parity_screens_p1_victoires)}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp) }
                            Text("${e.optInt("score")} pts", color = Gold, fontSize = 15.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
            1 -> { // Recaps
                // Same empty-state pattern as the leaderboard tab: the hint shows alone when no
                // recaps came back.
                if (recaps.isEmpty()) Text(stringResource(R.string.parity_screens_p1_pas_encore_de_recaps), color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                recaps.forEach { r ->
                    Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.04f), border = BorderStroke(1.dp, Gold.copy(alpha = 0.15f))) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text("🎲 " + r.optString("game", "Jeu"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black)
                            // The date is displayed exactly as the server sent it, with no parsing
                            // or formatting.
                            Text(r.optString("date", ""), color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("🏆 " + r.optString("winner", "?"), color = Gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // optString without a default returns an empty string for a missing
                            // key. The takeIf then drops the highlight line when there is none.
                            r.optString("highlight").takeIf { it.isNotBlank() }?.let { Text("✨ $it", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, fontStyle = FontStyle.Italic, modifier = Modifier.padding(top = 4.dp)) }
                        }
                    }
                }
            }
        }
    }
}
