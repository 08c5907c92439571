/*
 * Shows one band's social brain for the signed-in user: a keyed effect fetches the band's twin and
 * the user's destiny alerts one after the other, then clears the loading flag so the health card
 * and up to five alerts can render. A suggestion is fetched only when the user presses the request
 * button. The nullable `outil` key shared by the tool buttons, the tool branch and BackHandler
 * decides what is shown. While it holds a known key, the whole screen is replaced by that tool;
 * the tool's back callback or system back sets it to null again.
 */
package fr.fendaro.togezer.features.brain

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.organizer.OrganizerScreen
import fr.fendaro.togezer.features.serendipity.SerendipityActivationScreen
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-private shorthand for the theme mint, used for the top health range, the preferred-hour
 * chip and the "why now" line.
 */
private val Mint = TogezerMint

/**
 * Cerveau Social — Ecran du jumeau numerique Togezer
 * Montre la sante de la bande, les alertes destin, et les suggestions IA
 */
@Composable
fun SocialBrainScreen(
    bandId: String,
    bandName: String = "",
    memberUIDs: List<String> = emptyList(),
    onBack: () -> Unit = {},
) {
    // Scope tied to this composition; the suggestion request runs in it so the click handler can
    // call suspending API code.
    val scope = rememberCoroutineScope()
    // Only used to build the FeatureFlagsService that decides whether the compass and serendipity
    // buttons appear.
    val context = LocalContext.current
    // Les outils du Cerveau s'ouvrent à sa place ; leur « Retour » ramène au Cerveau.
    var outil by remember { mutableStateOf<String?>(null) }
    // Enabled only while a tool is open, so system back closes the tool and returns here; with no
    // tool open this handler does not consume back at all.
    BackHandler(enabled = outil != null) { outil = null }

    // Twin object from the API, or null; while null the health card is skipped entirely. The
    // remember blocks are not keyed on bandId, so a new bandId whose request fails keeps showing
    // the previous band's values.
    var twin by remember { mutableStateOf<JSONObject?>(null) }
    // Full suggest response, not just the inner object; null means the request button is shown
    // instead of the card.
    var suggestion by remember { mutableStateOf<JSONObject?>(null) }
    // Destiny alerts in server order; an empty list hides the whole alerts section.
    var alerts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts true so the first frame shows the spinner; only the effect below sets it to false.
    var loading by remember { mutableStateOf(true) }
    // True while a suggest request is in flight; it disables the button and swaps its label for a
    // spinner, so repeated taps cannot start parallel requests.
    var generating by remember { mutableStateOf(false) }

    // DATA LOADING
    LaunchedEffect(bandId) {
        // With no signed-in user the effect returns before any request and before loading is
        // cleared.
        val user = FirebaseAuth.getInstance().currentUser ?: return@LaunchedEffect
        val uid = user.uid ?: return@LaunchedEffect

        // Load twin
        val twinResult = TogezerApi.get("/api/brain/twin/$bandId?uid=$uid")
        // A failed twin request leaves twin as it was instead of clearing it.
        if (twinResult.isSuccess) {
            twin = twinResult.getOrNull()?.optJSONObject("twin")
        }

        // Load destiny alerts
        val alertsResult = TogezerApi.get("/api/brain/destiny/$uid")
        if (alertsResult.isSuccess) {
            // A missing or non-array "alerts" field falls back to an empty array, which yields an
            // empty list below.
            val arr = alertsResult.getOrNull()?.optJSONArray("alerts") ?: JSONArray()
            // Converts each index to an object; org.json's getJSONObject throws JSONException if
            // an element is not an object.
            alerts = (0 until arr.length()).map { arr.getJSONObject(it) }
        }

        // Cleared whether either request succeeded or not, so failures show an empty screen body
        // rather than an endless spinner.
        loading = false
    }
    // A tool opens only after the state and the loading above, which stay while it is shown.
    when (outil) {
        "chaos" -> { ChaosEngineScreen(bandId, memberUIDs) { outil = null }; return }
        "univers" -> { ParallelUniverseScreen(bandId) { outil = null }; return }
        "boussole" -> { SocialCompassScreen(memberUIDs) { outil = null }; return }
        "organiser" -> { OrganizerScreen(bandId) { outil = null }; return }
        "serendipite" -> { SerendipityActivationScreen(bandId, bandName) { outil = null }; return }
    }

    // The outer column scrolls, so the health card, alerts and suggestion can exceed the screen
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // The only path to onBack on this screen; system back is not routed to it here.
        TextButton(onClick = onBack) { Text("< Retour", color = Color.White.copy(alpha = 0.5f)) }

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("\uD83E\uDDE0", fontSize = 50.sp)
            Text(
                "Cerveau Social",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
            )
            // Falls back to the empty default when no name is passed, leaving an empty line under
            // the title.
            Text(
                bandName,
                color = TogezerViolet,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Les outils du Cerveau pour cette bande ; la boussole et la sérendipité suivent leur drapeau.
        val drapeaux = remember { FeatureFlagsService(context) }
        // FlowRow wraps the tool buttons onto extra lines when they do not fit one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutilDuCerveau("\uD83C\uDF00 Chaos Engine", "chaos") { outil = it }
            OutilDuCerveau("\uD83C\uDF0C Univers parall\u00E8les", "univers") { outil = it }
            // Flags are read on every recomposition; a disabled flag hides the button, so that
            // tool's branch above cannot be reached from here.
            if (drapeaux.isEnabled(FeatureFlag.SOCIAL_COMPASS)) OutilDuCerveau("\uD83E\uDDED Boussole sociale", "boussole") { outil = it }
            OutilDuCerveau("\uD83E\uDE84 Organiser avec l'IA", "organiser") { outil = it }
            if (drapeaux.isEnabled(FeatureFlag.SERENDIPITY)) OutilDuCerveau("\uD83C\uDF00 S\u00E9rendipit\u00E9", "serendipite") { outil = it }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // The tool row above is already composed, so tools can be opened while the data is still
        // loading.
        if (loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = TogezerViolet)
            }
            // Column's content lambda is inline, so this return leaves SocialBrainScreen itself
            // and nothing below is composed until loading is false.
            return
        }

        // TWIN HEALTH CARD
        twin?.let { t ->
            val identity = t.optJSONObject("identity") ?: JSONObject()
            val patterns = t.optJSONObject("patterns") ?: JSONObject()
            // A missing health value defaults to 50, which lands in the middle band (yellow).
            val health = t.optInt("health", 50)
            val predictions = t.optJSONObject("predictions") ?: JSONObject()

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color.White.copy(alpha = 0.04f),
                border = BorderStroke(1.dp, TogezerViolet.copy(alpha = 0.15f)),
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    // Health bar
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Same thresholds as the bar colour below: above 70 is the first icon, 41
                        // to 70 the second, 40 or less the third. For example, 70 gives the middle
                        // icon and 40 the last.
                        Text(
                            if (health > 70) "\uD83D\uDC9A" else if (health > 40) "\uD83D\uDC9B" else "\u2764\uFE0F\u200D\uD83E\uDE79",
                            fontSize = 20.sp,
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Sant\u00E9 de la bande", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // Progress is health divided by 100, so 50 fills half the bar; the
                            // value is not clamped to 0..100 here.
                            LinearProgressIndicator(
                                progress = { (health.toFloat() / 100f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(99.dp)),
                                color = when {
                                    health > 70 -> Mint
                                    health > 40 -> Color.Yellow
                                    else -> TogezerCoral
                                },
                                trackColor = Color.White.copy(alpha = 0.08f),
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // Personality
                    identity.optString("personality").takeIf { it.isNotBlank() }?.let { p ->
                        Text(
                            "\"$p\"",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 13.sp,
                            fontStyle = FontStyle.Italic,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                    }

                    // Patterns
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Only the first preferred day is shown, cut to three characters
                        // ("Saturday" shows as "Sat"). optString(0) on an empty array returns "",
                        // which still renders the chip with just its icon.
                        patterns.optJSONArray("preferredDays")?.optString(0)?.let { day ->
                            Text("\uD83D\uDCC5 ${day.take(3)}", color = TogezerViolet, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        // optInt(0) returns 0 when the array is empty, which displays as "0h";
                        // only a missing array hides this chip.
                        patterns.optJSONArray("preferredHours")?.optInt(0)?.let { hour ->
                            Text("\u23F0 ${hour}h", color = Mint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        // Always shown; a missing total reads as 0 events.
                        Text(
                            "\u2B50 ${patterns.optInt("totalEvents")} events",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // Next suggested
                    predictions.optString("nextSuggested").takeIf { it.isNotBlank() }?.let { ns ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = TogezerViolet.copy(alpha = 0.1f),
                            border = BorderStroke(1.dp, TogezerViolet.copy(alpha = 0.2f)),
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text("\uD83D\uDD2E", fontSize = 16.sp)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Meilleur cr\u00E9neau : $ns", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // Days since last event
                    val daysSince = patterns.optInt("daysSinceLastEvent", 0)
                    if (daysSince > 0) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "${if (daysSince > 60) "\uD83D\uDE22" else if (daysSince > 30) "\uD83E\uDD14" else "\uD83D\uDE0A"} $daysSince jours depuis la derni\u00E8re sortie",
                            color = if (daysSince > 30) TogezerCoral else Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // DESTINY ALERTS
        if (alerts.isNotEmpty()) {
            Text(
                "\u2764\uFE0F Relations \u00E0 entretenir",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Only the first five alerts in the order the server sent them are rendered; the rest
            // are dropped.
            alerts.take(5).forEach { a ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = TogezerCoral.copy(alpha = 0.06f),
                    border = BorderStroke(1.dp, TogezerCoral.copy(alpha = 0.15f)),
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Falls back to a default emoji when the alert has none.
                        Text(a.optString("emoji", "\uD83D\uDC9B"), fontSize = 24.sp)
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(a.optString("name"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(a.optString("message"), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                        }
                        Text(
                            "${a.optInt("daysSince")}j",
                            color = TogezerCoral,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // AI SUGGESTION
        suggestion?.let { s ->
            val sug = s.optJSONObject("suggestion") ?: JSONObject()
            // Surface returns Unit, so the let block is non-null and the run branch below runs
            // only when suggestion itself is null.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = TogezerViolet.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, TogezerViolet.copy(alpha = 0.2f)),
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    s.optString("opening").takeIf { it.isNotBlank() }?.let { opening ->
                        Text(opening, color = Color.White, fontSize = 14.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Text(sug.optString("emoji", "\uD83C\uDFAF"), fontSize = 28.sp)
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text(sug.optString("title"), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            Text(sug.optString("date"), color = TogezerViolet, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            Text(sug.optString("activity"), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                    }
                    sug.optString("whyNow").takeIf { it.isNotBlank() }?.let { why ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("\uD83D\uDCA1 $why", color = Mint, fontSize = 12.sp)
                    }
                    s.optString("bandHealthNote").takeIf { it.isNotBlank() }?.let { note ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("\uD83E\uDDE0 $note", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontStyle = FontStyle.Italic)
                    }
                }
            }
        } ?: run {
            // Request suggestion button
            Button(
                onClick = {
                    scope.launch {
                        // Set before the request so the button is disabled and shows the spinner
                        // for the whole round trip.
                        generating = true
                        // Re-reads the user at click time; with no user the request is skipped but
                        // generating is still reset below.
                        val uid = FirebaseAuth.getInstance().currentUser?.uid
                        if (uid != null) {
                            val result = TogezerApi.get("/api/brain/suggest/$bandId?uid=$uid")
                            // A failed request leaves suggestion null, so the button returns and
                            // can be tried again.
                            if (result.isSuccess) {
                                suggestion = result.getOrNull()
                            }
                        }
                        // Reached on every path through the block above, re-enabling the button
                        // after success, failure or a missing user.
                        generating = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !generating,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
            ) {
                if (generating) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                } else {
                    Text("\uD83E\uDDE0 Demander au Cerveau", fontSize = 15.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * Tool button that passes its key to the caller, which stores it as the open tool. The key must
 * match a branch of the tool switch above, or nothing opens. The test tag is built from the same
 * key, for example "SocialBrain.btn.chaos".
 */
@Composable
private fun OutilDuCerveau(libelle: String, cle: String, onOuvrir: (String) -> Unit) {
    TextButton(onClick = { onOuvrir(cle) }, modifier = Modifier.testTag("SocialBrain.btn.$cle")) {
        Text(libelle, color = TogezerViolet, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
