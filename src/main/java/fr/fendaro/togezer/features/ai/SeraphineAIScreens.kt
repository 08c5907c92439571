package fr.fendaro.togezer.features.ai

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import org.json.JSONObject

import java.util.concurrent.CancellationException

private val Purple = TogezerPink; private val Cyan = TogezerCyan; private val BG = TogezerNight
private val Green = TogezerMint; private val Pink = TogezerPink; private val Yellow = TogezerGold; private val Blue = TogezerCyan

@Composable
fun SocialPredictorScreen(bandId: String, bandName: String = "") {
    val scope = rememberCoroutineScope()
    var prediction by remember { mutableStateOf<JSONObject?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var isGenerating by remember { mutableStateOf(false) }

    // Re-runs when bandId changes, cancelling the previous read. A missing document or any failure
    // other than cancellation leaves prediction null, so the empty state with the analyse button
    // shows instead of an error.
    LaunchedEffect(bandId) {
        try {
            val doc = FirebaseFirestore.getInstance().collection("bands").document(bandId)
                .collection("predictions").document("current").get().await()
            // Firestore field values are wrapped as they come; nested maps and lists are read back
            // below through optJSONObject and optJSONArray.
            if (doc.exists()) prediction = JSONObject(doc.data ?: emptyMap<String, Any>())
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {}
        // Reached on success, on a missing document and on a swallowed failure alike, so the
        // spinner never stays up after a completed read.
        isLoading = false
    }

    Column(Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        if (isLoading) {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Purple)
            }
        } else if (prediction == null) {
            Column(Modifier.fillMaxWidth().padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🔮", fontSize = 56.sp); Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.seraphineais_predicteur_social), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.seraphineais_l_ia_a_besoin), color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
                Button(onClick = {
                    isGenerating = true
                    scope.launch {
                        isGenerating = false
                    }
                }, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                    if (isGenerating) CircularProgressIndicator(Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                    else Text(stringResource(R.string.seraphineais_analyser_maintenant), color = Color.Black, fontWeight = FontWeight.ExtraBold)
                }
            }
        } else {
            val p = prediction!!
            val pred = p.optJSONObject("prediction") ?: JSONObject()
            val signals = p.optJSONArray("signals"); val patterns = p.optJSONObject("patterns") ?: JSONObject()
            // Absent keys give 0 through optInt, so a prediction without daysFromNow reads as
            // today and one without confidence shows an empty meter.
            val daysFromNow = pred.optInt("daysFromNow"); val confidence = pred.optInt("confidence")

            // Countdown header
            Column(Modifier.fillMaxWidth().padding(top = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🔮", fontSize = 64.sp); Spacer(Modifier.height(12.dp))
                // A negative daysFromNow falls into the else branch and renders as a negative
                // count; daysFromNow of 1 or less is coloured as imminent.
                val dayText = when (daysFromNow) { 0 -> "Aujourd'hui !"; 1 -> "Demain"; else -> "Dans ${daysFromNow} jours" }
                Text(dayText, color = if (daysFromNow <= 1) Green else Purple, fontSize = 18.sp, fontWeight = FontWeight.Black)

                // Confidence meter
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (i in 0 until 5) {
                        // Integer division fills one bar per full 20 points: confidence 59 fills 2
                        // bars, 100 fills 5. Values below 20 fill none, and values over 100 still
                        // cap at 5 because the loop stops there.
                        val filled = i < (confidence / 20)
                        // The colour follows the overall confidence, not the bar index, so every
                        // filled bar shares one colour: 70 and above, 40 to 69, or below 40.
                        val c = if (filled) when { confidence >= 70 -> Green; confidence >= 40 -> Blue; else -> Yellow } else Color.White.copy(alpha = 0.1f)
                        Box(Modifier.width(24.dp).height(6.dp).background(c, RoundedCornerShape(3.dp)))
                    }
                }
                Text("Confiance : $confidence%", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            }

            // Prediction reason
            Surface(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                shape = RoundedCornerShape(20.dp), color = Purple.copy(alpha = 0.1f)) {
                Column(Modifier.padding(16.dp)) {
                    Text("RAISON", color = Purple, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(6.dp))
                    Text(pred.optString("reason", ""), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
                }
            }

            // Suggested action
            val suggestion = pred.optString("suggestedAction", "")
            // The button is only shown when the stored prediction carries a non-empty
            // suggestedAction; its click does nothing.
            if (suggestion.isNotEmpty()) {
                Button(onClick = {}, Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                    Text(suggestion, color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                }
            }

            // Signals breakdown
            if (signals != null && signals.length() > 0) {
                Text(stringResource(R.string.seraphineais_signaux), color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(start = 20.dp, top = 16.dp))
                for (i in 0 until signals.length()) {
                    // getJSONObject throws if an entry is not an object, unlike the opt readers
                    // used elsewhere, and this runs during composition rather than inside the try
                    // block.
                    val sig = signals.getJSONObject(i)
                    Row(Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Signal types not listed here, or a missing type, fall back to the
                        // antenna emoji.
                        val emoji = mapOf("high_activity" to "⚡", "chat_buzz" to "💬", "proximity_cluster" to "📍",
                            "weekend_proximity" to "🌴", "high_vital" to "🫀", "no_upcoming_event" to "📭")[sig.optString("type")] ?: "📡"
                        Text(emoji, fontSize = 14.sp); Spacer(Modifier.width(8.dp))
                        Text(sig.optString("detail"), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
