package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// ─── SOCIAL PREDICTOR ───
@Composable
fun SocialPredictorScreen(onBack: () -> Unit) {
    // These values use remember, not rememberSaveable, so the typed niche and any result are lost
    // when the activity is recreated, for example on rotation.
    var niche by remember { mutableStateOf("") }
    var isAnalysing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so no
    // update reaches a screen that is gone.
    val coroutineScope = rememberCoroutineScope()
    SimpleAIScreen(
        title = "🔮 Prédicteur Social",
        subtitle = "Analyse de viralité · Confiance d'audience · Suggestions 2026",
        showBack = true,
        onBack = onBack
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            AITextField(value = niche, label = "Niche / Secteur d'activité", placeholder = "Ex: Coaching développement personnel, fitness, photographie...", onValueChange = { niche = it }, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(20.dp))
            // Taps are ignored while an analysis runs or the niche is empty. A niche of only
            // spaces still passes, because isNotEmpty does not trim.
            Button(onClick = {
                if (!isAnalysing && niche.isNotEmpty()) {
                    isAnalysing = true
                    // The flag is cleared inside the coroutine, so the button only re-enables once
                    // the launched work has finished.
                    coroutineScope.launch {
                        isAnalysing = false
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) {
                Text(text = if (isAnalysing) "⏳ Analyse..." else "🔮 Lancer l'analyse", fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(20.dp))
            // The fixed 200dp height keeps the layout from shifting as the spinner, the result and
            // the hint text swap places.
            Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                if (isAnalysing) {
                    CircularProgressIndicator()
                } else {
                    // While result is null, the hint text is shown instead of a prediction.
                    result?.let { prediction ->
                        Column {
                            Surface {
                                // If the "text" key is missing, an empty string is shown.
                                Text(
                                    text = prediction.optString("text", ""),
                                    modifier = Modifier.padding(20.dp),
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // One button per suggested idea
                            val suggestions = prediction.optJSONArray("suggestions")
                            // optJSONArray gives null when "suggestions" is absent or is not an
                            // array, so no buttons appear.
                            if (suggestions != null) {
                                for (i in 0 until suggestions.length()) {
                                    // optString gives "" for a missing entry and converts a
                                    // non-string value to its string form.
                                    val suggestion = suggestions.optString(i)
                                    Button(onClick = {}) {
                                        Text(text = "✨ $suggestion", fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    } ?: Text(text = "Lance l'analyse pour voir le score de viralité !", color = Color.White.copy(0.6f))
                }
            }
        }
    }
}
