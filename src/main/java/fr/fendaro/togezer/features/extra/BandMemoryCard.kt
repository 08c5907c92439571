/*
 * Shows an expandable card for one band's stored profile and lets the user ask the server to
 * generate or regenerate it. On entering composition, and again whenever `bandId` changes, a GET
 * fetch fills `profile`. The button launches a POST whose result replaces that same state. The
 * header and the button label both read `profile`, so either request updates them. Tapping the
 * card flips `expanded`, which reveals the profile fields. Each field goes through `memoryRow`,
 * which omits values that are missing or blank.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 🧠 Band Memory — Cerveau social TGZ.
 * Expandable card showing the band's AI profile, with a button to (re)generate it.
 */
@Composable
fun BandMemoryCard(bandId: String, bandName: String = "") {
    var expanded by remember { mutableStateOf(false) }
    // Null means no profile is known. The initial load and the generate button are the only
    // writers, and each sets it only when the response carries `ok` true.
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    // True only while the initial fetch runs. While it is true, the expanded section shows the
    // loading text instead of any profile.
    var loading by remember { mutableStateOf(false) }
    // Guards the generate request. It disables the button, so a second POST cannot start while one
    // is pending, and it switches the label.
    var generating by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so a pending generate coroutine is cancelled if the
    // card leaves the screen.
    val scope = rememberCoroutineScope()

    // Load the stored profile for this band
    LaunchedEffect(bandId) {
        // The effect is keyed on `bandId`, so it restarts for a new band. It does not clear
        // `profile` before fetching.
        loading = true
        try {
            // `getOrNull` turns a failed result into null. Any response that is null, lacks `ok`,
            // or has `ok` false leaves `profile` unchanged.
            val r = TogezerApi.get("/api/band-memory/$bandId").getOrNull()
            if (r?.optBoolean("ok", false) == true) {
                profile = r.optJSONObject("profile")
            }
        } catch (_: Exception) {}
        // Runs after both success and a swallowed exception, so the loading text cannot stay on
        // screen after an error.
        loading = false
    }

    // The click handler on the whole surface toggles the details. Clicks on the inner button go to
    // the button and are not counted here.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded },
        shape = RoundedCornerShape(14.dp),
        color = TogezerMint.copy(alpha = 0.06f)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(36.dp).clip(CircleShape).background(TogezerMint.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The emoji is decorative, so its semantics are cleared and screen readers
                    // skip it.
                    Text("🧠", fontSize = 18.sp, modifier = Modifier.clearAndSetSemantics {})
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Mémoire de la bande", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = OnBackground)
                    Text(
                        if (profile != null) "Profil IA généré" else "Pas encore de profil",
                        fontSize = 11.sp, color = OnSurfaceMuted.copy(alpha = 0.5f)
                    )
                }
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    null, Modifier.size(20.dp), tint = OnSurfaceMuted.copy(alpha = 0.4f)
                )
            }

            AnimatedVisibility(expanded) {
                Column(Modifier.padding(top = 12.dp)) {
                    if (loading) {
                        Text("⏳ Chargement…", fontSize = 12.sp, color = OnSurfaceMuted.copy(alpha = 0.5f))
                    } else if (profile != null) {
                        // `profile` is read once into `p`, so every row below renders from the
                        // same object.
                        val p = profile!!
                        // Personality
                        val personality = p.optString("personality", "—")
                        memoryRow("🎭", "Personnalité", personality)

                        // Top activities
                        val activities = p.optJSONArray("favoriteActivities")
                        // Array elements are joined with ", ", so ["bowling","ciné"] becomes
                        // "bowling, ciné". An empty array gives "", and a missing one gives null,
                        // which falls back to "—". `memoryRow` hides both.
                        val actStr = activities?.let { arr ->
                            (0 until arr.length()).joinToString(", ") { arr.getString(it) }
                        }
                        memoryRow("🎯", "Activités", actStr ?: "—")

                        // Top foods
                        val foods = p.optJSONArray("favoriteFoodTypes")
                        val foodStr = foods?.let { arr ->
                            (0 until arr.length()).joinToString(", ") { arr.getString(it) }
                        }
                        memoryRow("🍕", "Food", foodStr ?: "—")

                        // Time slots
                        val times = p.optJSONArray("favoriteTimeSlots")
                        val timeStr = times?.let { arr ->
                            (0 until arr.length()).joinToString(", ") { arr.getString(it) }
                        }
                        memoryRow("⏰", "Créneaux", timeStr ?: "—")

                        // Adventure
                        val adventure = p.optString("adventureLevel", "—")
                        memoryRow("🧗", "Aventure", adventure)

                        // Budget
                        val budget = p.optString("preferredBudgetRange", "—")
                        memoryRow("💰", "Budget", budget)

                        // Habits
                        val habits = p.optJSONArray("habits")
                        // Checking the length here skips the join for an empty array. `memoryRow`
                        // would hide the blank result anyway.
                        if (habits != null && habits.length() > 0) {
                            val habStr = (0 until habits.length()).joinToString(", ") { habits.getString(it) }
                            memoryRow("💡", "Habitudes", habStr)
                        }

                        // Inside jokes
                        val jokes = p.optJSONArray("insideJokes")
                        if (jokes != null && jokes.length() > 0) {
                            val jokeStr = (0 until jokes.length()).joinToString(", ") { jokes.getString(it) }
                            memoryRow("😂", "Private jokes", jokeStr)
                        }
                    } else {
                        Text(
                            "TGZ retient ce que vous avez vécu ensemble : vos habitudes, vos lieux, ce qui vous ressemble.",
                            fontSize = 12.sp, color = OnSurfaceMuted.copy(alpha = 0.5f)
                        )
                    }

                    // The button sits below all three branches, so it is available while loading,
                    // with a profile, or with none.
                    Spacer(Modifier.height(10.dp))

                    // Generate / regenerate button
                    Button(
                        onClick = {
                            scope.launch {
                                // The flag is set inside the coroutine, so it takes effect on the
                                // next frame after the click.
                                generating = true
                                try {
                                    // The POST sends an empty JSON body. A successful reply
                                    // replaces the whole profile, and the label becomes
                                    // "Régénérer". A failure keeps the previous profile.
                                    val r = TogezerApi.post("/api/band-memory/$bandId/generate", JSONObject()).getOrNull()
                                    if (r?.optBoolean("ok", false) == true) {
                                        profile = r.optJSONObject("profile")
                                    }
                                } catch (_: Exception) {}
                                // The flag is reset on both success and swallowed exceptions,
                                // which re-enables the button.
                                generating = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !generating,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                    ) {
                        Text(
                            when {
                                // `generating` is checked first, so a regeneration shows the
                                // progress label even when a profile already exists.
                                generating -> "⏳ Génération…"
                                profile != null -> "🔄 Régénérer le profil"
                                else -> "🧠 Générer le profil IA"
                            },
                            fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun memoryRow(emoji: String, label: String, value: String) {
    // Returning before emitting any layout means missing fields leave no empty row. A real value
    // that is exactly "—" is hidden as well.
    if (value == "—" || value.isBlank()) return
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text("$emoji ", fontSize = 13.sp)
        Text("$label : ", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = OnSurfaceMuted.copy(alpha = 0.6f))
        Text(value, fontSize = 12.sp, color = OnBackground.copy(alpha = 0.8f))
    }
}
