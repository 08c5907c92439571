/*
 * Shows the signed-in user's Serendipity state for one band and lets them switch it on or off.
 * When a band id is first shown, a LaunchedEffect reads the status endpoint. It turns the switch
 * on when the user's uid appears in enabledMembers, and fills in the trigger count and the
 * last-trigger text. Flipping the switch posts the new state. It then starts or stops the per-band
 * ping worker, and stops the shared ping manager once no active bands remain in shared
 * preferences. Exceptions in either request are caught and dropped, so the screen keeps showing
 * its previous state.
 */
package fr.fendaro.togezer.features.serendipity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Accent tint shared by the background gradient, the band name, the switch track and the stats
 * card.
 */
private val Accent = TogezerCyan

/**
 * 🌀 Serendipity Activation Screen
 *
 * Allows a user to enable/disable Serendipity mode for a specific band.
 */
@Composable
fun SerendipityActivationScreen(
    bandId: String,
    bandName: String = "",
    onDismiss: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts false and becomes true only when the status reply lists this user, so a failed or
    // rejected fetch shows the mode as inactive.
    var isEnabled by remember { mutableStateOf(false) }
    // Starts true so the switch stays disabled until the first fetch finishes, keeping the false
    // default from being toggled as if it were the real state.
    var isLoading by remember { mutableStateOf(true) }
    // True while a toggle request runs; it disables the switch so a second tap cannot start an
    // overlapping request.
    var isToggling by remember { mutableStateOf(false) }
    var totalSerendipities by remember { mutableIntStateOf(0) }
    var lastTriggered by remember { mutableStateOf<String?>(null) }

    // Fetch current status on load
    LaunchedEffect(bandId) {
        try {
            // getOrNull turns a failed Result into null, so a network failure and a reply without
            // ok=true both leave the default values in place.
            val status = TogezerApi.get("/api/serendipity/status/$bandId").getOrNull()
            if (status != null && status.optBoolean("ok", false)) {
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                val members = status.optJSONArray("enabledMembers")
                // Checks each index of enabledMembers for an exact match with the uid; a missing
                // array gives length 0, an empty range, and false. With ["a","b"] and uid "b",
                // index 1 matches and the switch shows on.
                isEnabled = (0 until (members?.length() ?: 0)).any { members?.optString(it) == uid }
                totalSerendipities = status.optInt("totalSerendipities", 0)
                // The null fallback keeps lastTriggered null when the key is absent, which hides
                // the date column in the stats card.
                lastTriggered = status.optString("lastTriggered", null)
            }
        } catch (_: Exception) {}
        // Placed outside the try so it runs after both success and a caught exception, enabling
        // the switch in either case.
        isLoading = false
    }

    // Sets isToggling before launching, so the switch is disabled in the same frame as the tap
    // rather than after the coroutine starts.
    fun toggle(enabled: Boolean) {
        isToggling = true
        scope.launch {
            try {
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
                // The request body carries only the band id and the requested state.
                TogezerApi.post("/api/serendipity/toggle", JSONObject().apply {
                    put("bandId", bandId)
                    put("enabled", enabled)
                })
                // Reached only if the post did not throw; an exception skips this and the worker
                // calls, so the switch stays at its previous position.
                isEnabled = enabled
                // Start/stop the background ping worker
                // The position ping (every 30 min) runs while at least one band has the mode on.
                if (enabled) {
                    // Enabling starts both the per-band worker and the shared manager, each time
                    // any band is switched on.
                    SerendipityPingWorker.start(context, bandId)
                    SerendipityPingManager.start(context)
                } else {
                    SerendipityPingWorker.stop(context, bandId)
                    // The manager is stopped only when the "activeBands" set in the "serendipity"
                    // preferences is empty or missing; while any band id remains there, it keeps
                    // running. This read happens after the worker stop call for this band.
                    if (context.getSharedPreferences("serendipity", android.content.Context.MODE_PRIVATE)
                            .getStringSet("activeBands", emptySet()).isNullOrEmpty()) SerendipityPingManager.stop(context)
                }
            } catch (_: Exception) {}
            // Resets after success or a caught exception so the switch becomes usable again.
            isToggling = false
        }
    }

    // The scroll modifier comes before the padding, so the padding scrolls with the content, and
    // the whole screen can scroll on short displays.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Accent.copy(alpha = 0.2f), TogezerNight)))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Close button
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.Start)) {
            Text("×")
        }

        // Header
        Text("🌀", fontSize = 56.sp)
        Spacer(Modifier.height(8.dp))
        Text("Sérendipité", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(
            "Rencontres magiques, orchestrées par TGZ",
            color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, textAlign = TextAlign.Center
        )
        // With the default empty bandName this line renders as blank text.
        Text(bandName, color = Accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(24.dp))

        // Toggle card
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White.copy(alpha = 0.06f),
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (isEnabled) "Mode actif 🟢" else "Mode inactif",
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Détection automatique en arrière-plan",
                        color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp
                    )
                }
                // checked follows isEnabled rather than the tap itself. onCheckedChange only calls
                // toggle, so the thumb moves only after the post returns and isEnabled changes.
                Switch(
                    checked = isEnabled,
                    onCheckedChange = { enabled -> toggle(enabled) },
                    modifier = Modifier.testTag("Serendipity.switch"),
                    enabled = !isToggling && !isLoading,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Accent,
                        uncheckedTrackColor = Color.White.copy(alpha = 0.1f),
                    ),
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Stats
        if (totalSerendipities > 0) {
            // The stats card appears only when at least one serendipity has been counted; a zero
            // or missing count hides it entirely.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Accent.copy(alpha = 0.08f),
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🌀", fontSize = 20.sp)
                        Text("$totalSerendipities", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Text("sérendipités", color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp)
                    }
                    // The date column is left out when lastTriggered is null, leaving only the
                    // count column in the row.
                    lastTriggered?.let {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("📅", fontSize = 20.sp)
                            // Shows at most the first ten characters of the stored text; shorter
                            // strings are shown whole.
                            Text(it.take(10), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("dernière", color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // How it works
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White.copy(alpha = 0.04f),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The card currently holds a single step row.
                HowItWorksRow("📱", "Activez la détection")
            }
        }

        Spacer(Modifier.height(40.dp))
    }
}

/**
 * One line of the explanation card: an emoji, a 10 dp gap, then dimmed text, vertically centred.
 */
@Composable
private fun HowItWorksRow(emoji: String, text: String) {
    Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
    }
}
