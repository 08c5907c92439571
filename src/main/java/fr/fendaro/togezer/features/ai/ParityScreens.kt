/*
 * Shows the role of each band member and lets the user ask the AI for a new analysis.
 * BandPersonalitiesScreen loads the saved profiles whenever the band id changes, and lists
 * whatever the profiles holder contains. The analyse button launches analyzePersonality with that
 * same holder and an analyzing flag, so its results replace what the load filled in.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Les personnalités de la bande : le rôle de chaque membre, que l'IA établit sur demande. */
@Composable
fun BandPersonalitiesScreen(bandId: String, bandName: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Profiles stay raw JSON objects. Each card reads fields with optString, so a missing field
    // shows as empty, and the emoji falls back to 🎭.
    val profiles = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // True from the start so the spinner shows before the first load; loadPersonalityProfiles is
    // given this holder.
    val loading = remember { mutableStateOf(true) }
    val analyzing = remember { mutableStateOf(false) }
    // Keyed on bandId, so switching band restarts the load.
    LaunchedEffect(bandId) { loadPersonalityProfiles(bandId, profiles, loading) }
    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = onBack, content = `ComposableSingletons$ParityScreensKt`.retourPersonnalitesLabel)
        Text("🧬 " + stringResource(R.string.parity_screens_ton_role_dans_la_bande), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (bandName.isNotEmpty()) Text(bandName, color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
        // The spinner appears above the list rather than replacing it.
        if (loading.value) CircularProgressIndicator(color = TogezerPink)
        profiles.value.forEach { p ->
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.06f)) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(p.optString("emoji", "🎭"), fontSize = 28.sp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(p.optString("name"), color = Color.White, fontWeight = FontWeight.Bold)
                        Text(p.optString("type"), color = TogezerPink, fontSize = 13.sp)
                        // The description line appears only when non-empty.
                        if (p.optString("description").isNotEmpty()) Text(p.optString("description"), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                }
            }
        }
        // Disabled while analyzing so a second analysis cannot start on top of the first. The
        // coroutine belongs to this screen's scope and is cancelled when the screen leaves
        // composition.
        Button(onClick = { scope.launch { analyzePersonality(bandId, analyzing, profiles) } }, enabled = !analyzing.value,
            colors = ButtonDefaults.buttonColors(containerColor = TogezerPink), modifier = Modifier.fillMaxWidth()) {
            // A spinner replaces the label while the analysis runs.
            if (analyzing.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(stringResource(R.string.parity_screens_analyser), fontWeight = FontWeight.Bold)
        }
    }
}
