/*
 * Shows the trip-planning screen in three phases held in a string. collect shows one address field
 * per participant, loading shows a spinner, and results shows carpool, solo and public-transport
 * cards. All screen state lives in remembered MutableStates that are passed to planTransport,
 * which runs on the IO dispatcher. The screen never sets loading or results itself; those, and the
 * result lists, come through the states handed to planTransport. Locally the screen only toggles
 * the alternatives and returns to collect.
 */
package fr.fendaro.togezer.features.transport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * « On y va » : chaque participant donne son point de départ, [planTransport] les situe et le
 * backend rend covoiturages, trajets seuls et autres modes vers le lieu de l'événement.
 * [participants] : uid → nom.
 */
@Composable
fun OnYVaScreen(destLat: Double, destLng: Double, destName: String, participants: List<Pair<String, String>>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Any value other than loading or results shows the collect form.
    val phase = remember { mutableStateOf("collect") }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds one entry per participant, in the given order, each starting with an empty address. It
    // is remembered without a key, so a later participants list does not rebuild it.
    val origins = remember { mutableStateOf(participants.map { (uid, nom) -> ParticipantOrigin(uid, nom, "", false) }) }
    val resolvedGeo = remember { mutableStateOf(JSONArray()) }
    val carpools = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val soloRoutes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val alternatives = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val stats = remember { mutableStateOf<JSONObject?>(null) }
    val tousModes = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("🚗 On y va", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text("→ $destName", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        when (phase.value) {
            "loading" -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = TogezerViolet) }
            "results" -> {
                // The summary line comes from stats, and a missing count key shows as 0 through
                // optInt.
                stats.value?.let { s ->
                    Text("${s.optInt("carpoolCount")} covoiturage(s) · ${s.optDouble("totalKm")} km · ${s.optDouble("co2SavedKg")} kg CO₂ évités",
                        color = TogezerMint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                carpools.value.forEach { c ->
                    val passagers = c.optJSONArray("passengers")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("name") } }.orEmpty()
                    Carte("🚗 ${c.optString("driverName")} conduit", "${passagers.joinToString(", ")} · ${c.optInt("durationMin")} min")
                }
                soloRoutes.value.forEach { r -> Carte("${modeEmoji(r.optString("mode"))} ${r.optString("name")}", "${r.optDouble("distanceKm")} km · ${r.optInt("durationMin")} min") }
                // Alternatives stay hidden behind a button until asked for, and once shown they
                // stay shown while this screen is composed.
                if (alternatives.value.isNotEmpty() && !tousModes.value)
                    TextButton(onClick = { tousModes.value = true }, content = ComposableSingletonsOnYVaScreen.voirTousLesModesLabel)
                if (tousModes.value) alternatives.value.forEach { a -> Carte("🚇 ${a.optString("name")}", "${a.optInt("durationMin")} min en transports en commun") }
                // Recalculating returns to the form with the addresses already typed.
                TextButton(onClick = { phase.value = "collect" }, content = ComposableSingletonsOnYVaScreen.recalculerLabel)
            }
            else -> {
                // Each edit copies the list and replaces entry i, so the state receives a new list
                // and the field redraws.
                origins.value.forEachIndexed { i, o ->
                    OutlinedTextField(o.address, { v -> origins.value = origins.value.toMutableList().also { it[i] = o.copy(address = v) } },
                        Modifier.fillMaxWidth().testTag("OnYVa.field.$i"), label = { Text(o.name) },
                        placeholder = ComposableSingletonsOnYVaScreen.adresseOuVillePlaceholder, singleLine = true)
                }
                // The error stays under the fields until the state holding it changes.
                error.value?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp) }
                // Planning runs off the main thread and reports back only through the
                // MutableStates passed in.
                Button(
                    onClick = { scope.launch(Dispatchers.IO) { planTransport(destLat, destLng, destName, phase, error, origins, resolvedGeo, carpools, soloRoutes, alternatives, stats) } },
                    modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                    content = ComposableSingletonsOnYVaScreen.calculerLesTrajetsLabel,
                )
            }
        }
        TextButton(onClick = onBack, content = ComposableSingletonsOnYVaScreen.retourLabel)
    }
}

/**
 * A card with a bold title and a dimmer detail line, used for every result row.
 */
@Composable
private fun Carte(titre: String, detail: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.05f)) {
        Column(Modifier.padding(12.dp)) {
            Text(titre, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
    }
}

/**
 * Maps the backend's mode string to an icon: marche gives a walker, velo a bike, and any other
 * mode a car.
 */
private fun modeEmoji(mode: String) = when (mode) { "marche" -> "🚶"; "velo" -> "🚲"; else -> "🚗" }
