/*
 * Renders a screen that asks the backend for unusual activity suggestions for one band and shows
 * them as cards. Pressing the scan button starts a coroutine that checks for a signed-in Firebase
 * user, posts the band id and a radius of 30 to the universe endpoint, and stores the returned
 * intro text and suggestion objects in remembered state. Three state values decide what shows: the
 * button while there are no suggestions and no load is running, a spinner while loading, then the
 * intro and one card per suggestion.
 */
package fr.fendaro.togezer.features.brain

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Public alias for the cyan theme colour. Here it colours the spinner and is the fallback card
 * colour for categories missing from the map.
 */
val Teal = TogezerCyan
/**
 * Colours only the place line at the bottom of each card.
 */
private val Mint = TogezerMint

@Composable
fun ParallelUniverseScreen(bandId: String, onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // These values live in remember, so they persist across recompositions. Changing any of them
    // redraws the column below.
    var intro by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }

    // Keys must match the category strings the server sends exactly, since lookup is
    // case-sensitive. "culture" and "insolite" share pink, and any other category falls back to
    // Teal.
    val categoryColor = mapOf("nature" to Color.Green, "artisanat" to TogezerGold, "sport" to Color.Red, "culture" to TogezerPink, "insolite" to TogezerPink, "gastronomie" to Color.Yellow)

    Column(Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text("← Retour", color = Color.White.copy(alpha = 0.6f), fontWeight = FontWeight.Black) }

        Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {
            Text("🌍", fontSize = 56.sp)
            Text("Univers Parallèle", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text("Casse tes habitudes", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
        }

        Spacer(Modifier.height(24.dp))

        // The button disappears as soon as suggestions arrive or a load starts. If a request fails
        // or returns an empty array, suggestions stays empty, so the button shows again once
        // loading is false and the user can retry.
        if (suggestions.isEmpty() && !loading) {
            Button(onClick = {
                scope.launch {
                    loading = true
                    // With no signed-in user, loading is reset before leaving the coroutine, so
                    // the spinner does not stay up and the button comes back. No request is sent
                    // in that case.
                    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run { loading = false; return@launch }
                    // Only a successful result updates intro and suggestions. On failure, both
                    // keep their previous values.
                    TogezerApi.post("/api/brain/universe", JSONObject().put("bandId", bandId).put("radius", 30))
                        .onSuccess { data ->
                            intro = data.optString("intro", "")
                            // A response without a suggestions array is treated as an empty list
                            // instead of an error.
                            val arr = data.optJSONArray("suggestions") ?: JSONArray()
                            // Copies the array into a Kotlin list by index. For example, three
                            // entries map indices 0, 1 and 2 to their objects in server order.
                            suggestions = (0 until arr.length()).map { arr.getJSONObject(it) }
                        }
                    // Runs after the request returns, whichever way it ended, and ends the
                    // spinner.
                    loading = false
                }
            }, modifier = Modifier.fillMaxWidth().height(80.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent), shape = RoundedCornerShape(24.dp)) {
                Text("🌌 Scanner les univers", color = Color.White, fontWeight = FontWeight.Black, fontSize = 15.sp)
            }
        }

        // While loading, both the button and the cards area are replaced by this spinner.
        if (loading) Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Teal); Spacer(Modifier.height(8.dp))
                Text("Scan des univers parallèles...", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        // optString defaults to an empty string, so a missing intro hides this line.
        if (intro.isNotBlank()) {
            Text(intro, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        }

        suggestions.forEach { s ->
            val cat = s.optString("category", "insolite")
            val color = categoryColor[cat] ?: Teal
            // The card border takes the category colour at 20% opacity, and the badge below uses
            // the same colour.
            Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(18.dp), color = Color.White.copy(alpha = 0.04f), border = BorderStroke(1.dp, color.copy(alpha = 0.2f))) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.optString("emoji", "🌍"), fontSize = 28.sp); Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // Missing titles and descriptions render as empty text, not as
                            // placeholders.
                            Text(s.optString("title"), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.15f)) { Text(cat.uppercase(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = color, fontSize = 9.sp, fontWeight = FontWeight.Black) }
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(s.optString("description"), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, lineHeight = 18.sp)
                    // The improbability and practical-info lines appear only when their fields
                    // hold non-blank text.
                    s.optString("whyImprobable").takeIf { it.isNotBlank() }?.let { Text("🤯 $it", color = TogezerCoral, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic, modifier = Modifier.padding(top = 6.dp)) }
                    s.optString("practicalInfo").takeIf { it.isNotBlank() }?.let { Text("ℹ️ $it", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp)) }
                    // Also drops the literal text "null", so such a value never shows as a place
                    // name.
                    val place = s.optString("realPlace").takeIf { it.isNotBlank() && it != "null" }
                    if (place != null) Text("📍 $place", color = Mint, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
