/*
 * Turns numeric weather condition codes into display summaries and shows them in two Compose
 * views: a compact clickable badge and a bottom sheet with current conditions plus a forecast
 * strip. Both composables hold their results in remembered state that starts as null or empty,
 * fetch current conditions from WeatherService whenever lat or lon change, and show a placeholder
 * until data arrives. The sheet also calls the weather endpoint through TogezerApi and maps each
 * forecast entry through parseWeatherCode.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerGrey
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch

// Maps a weather condition code (grouped by hundreds) to an emoji, label and color.
fun parseWeatherCode(code: Int, temp: Double): WeatherSummary {
    // toInt truncates toward zero, so 21.9 shows as 21 and -2.7 as -2.
    val temInt = temp.toInt()
    // Integer division picks the group, so 501 gives 5 (rain) and 741 gives 7 (mist); any code
    // outside the listed groups, such as 1xx or 4xx, falls to the overcast summary.
    return when (code / 100) {
        2 -> WeatherSummary("⛈️", temInt, "Orageux", TogezerPink)
        3 -> WeatherSummary("🌦️", temInt, "Bruine", TogezerCyan)
        5 -> WeatherSummary("🌧️", temInt, "Pluvieux", TogezerCyan)
        6 -> WeatherSummary("❄️", temInt, "Neige", TogezerCyan)
        7 -> WeatherSummary("🌫️", temInt, "Brumeux", TogezerGrey)
        // Only the 8xx group is split by exact code: 800 is clear, 801 and 802 are partly cloudy,
        // and every other 8xx such as 804 is overcast.
        8 -> when (code) {
            800  -> WeatherSummary("☀️", temInt, "Ensoleillé", TogezerGold)
            801, 802 -> WeatherSummary("⛅", temInt, "Nuageux", TogezerCyan)
            else -> WeatherSummary("☁️", temInt, "Couvert", TogezerCyan)
        }
        else -> WeatherSummary("☁️", temInt, "Couvert", TogezerCyan)
    }
}

@Composable
fun WeatherBadge(lat: Double, lon: Double, onClick: () -> Unit = {}) {
    // The fetch runs in this composition-bound scope, so leaving the composition cancels it.
    val scope = rememberCoroutineScope()
    // Remembered state survives recomposition; null means no result yet and selects the
    // placeholder branch below.
    val summary = remember { mutableStateOf<WeatherSummary?>(null) }
    // Keying on lat and lon reruns the fetch only when the coordinates change, not on every
    // recomposition.
    LaunchedEffect(lat, lon) { scope.launch { summary.value = WeatherService.fetch(lat, lon) } }

    val s = summary.value
    if (s != null) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(0.08f))
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The emoji is hidden from accessibility services, so a screen reader announces only
            // the temperature.
            Text(
                text = s.emoji, fontSize = 14.sp,
                modifier = Modifier.clearAndSetSemantics { }
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = "${s.temp}°", color = s.color, fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    } else {
        // Fixed-size placeholder shown until a summary exists.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(0.05f)),
            contentAlignment = Alignment.Center
        ) { Text("⛅", fontSize = 14.sp) }
    }
}

@Composable
fun WeatherDetailSheet(lat: Double, lon: Double, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Current conditions; null keeps the progress indicator visible.
    val summary = remember { mutableStateOf<WeatherSummary?>(null) }
    // Stays empty unless the forecast request succeeds, which keeps the forecast section hidden.
    val forecastStates = remember { mutableStateOf<List<WeatherSummary>>(emptyList()) }

    LaunchedEffect(lat, lon) {
        scope.launch {
            // Current conditions are fetched first, so the forecast request starts only after this
            // call returns.
            summary.value = WeatherService.fetch(lat, lon)
            try {
                // getOrNull turns a failed request into null, which skips the forecast update.
                val json = TogezerApi.get(
                    "/api/weather?lat=$lat&lon=$lon"
                ).getOrNull()
                val forecast = json?.optJSONArray("forecast")
                if (forecast != null) {
                    // Each array element becomes one summary, in the order the server sends them.
                    forecastStates.value = (0 until forecast.length()).map { i ->
                        val obj = forecast.getJSONObject(i)
                        // A missing field falls back to code 800 and 15.0 degrees, so that entry
                        // shows as sunny at 15°.
                        parseWeatherCode(obj.optInt("code", 800), obj.optDouble("temp", 15.0))
                    }
                }
            } catch (_: Exception) {}
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = SurfaceDark
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Reading the state here recomposes the sheet content when the fetch completes.
            val s = summary.value
            if (s != null) {
                Text(s.emoji, fontSize = 56.sp)
                Spacer(Modifier.height(8.dp))
                Text("${s.temp}°C", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text(s.description, color = OnSurfaceMuted, fontSize = 14.sp)
            } else {
                CircularProgressIndicator(color = TogezerViolet)
            }

            // The whole forecast block, header included, appears only once at least one entry was
            // parsed.
            if (forecastStates.value.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Text(
                    "PRÉVISIONS", color = OnSurfaceMuted, fontSize = 10.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 1.sp,
                    modifier = Modifier.align(Alignment.Start)
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    val labels = listOf("Auj.", "Dem.", "J+2", "J+3", "J+4")
                    // Only the first five entries are drawn, one column per day, each labelled by
                    // its index in labels.
                    forecastStates.value.take(5).forEachIndexed { i, f ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // getOrElse builds a "J+i" label for any index beyond the fixed list.
                            Text(labels.getOrElse(i) { "J+$i" }, color = OnSurfaceMuted, fontSize = 10.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(f.emoji, fontSize = 20.sp)
                            Spacer(Modifier.height(4.dp))
                            Text("${f.temp}°", color = f.color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Bottom padding inside the sheet below the last row.
            Spacer(Modifier.height(32.dp))
        }
    }
}
