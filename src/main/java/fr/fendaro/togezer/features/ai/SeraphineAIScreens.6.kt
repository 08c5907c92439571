package fr.fendaro.togezer.features.ai

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.launch

private val BG = TogezerNight
private val Blue = TogezerCyan

@Composable
public fun GroupTranslatorScreen() {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val text = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val result = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val lang = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("en") }
    val isLoading = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Each pair is a language code sent to groupTranslate together with the flag emoji shown on
    // its chip.
    val languages = kotlin.collections.listOf(
        kotlin.Pair("fr", "🇫🇷"), kotlin.Pair("en", "🇬🇧"), kotlin.Pair("es", "🇪🇸"),
        kotlin.Pair("de", "🇩🇪"), kotlin.Pair("it", "🇮🇹"), kotlin.Pair("pt", "🇧🇷"),
        kotlin.Pair("ja", "🇯🇵"), kotlin.Pair("zh", "🇨🇳"), kotlin.Pair("ar", "🇸🇦"), kotlin.Pair("ko", "🇰🇷"),
    )
    Column(modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState())
        .padding(bottom = 40.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("💬", fontSize = 48.sp)
            Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_traducteur_de_groupe), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_preserve_le_ton_et), color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))

        Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_traduire_en), modifier = Modifier.padding(start = 20.dp, bottom = 8.dp), color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
        Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first six entries are offered as chips (fr, en, es, de, it, pt); ja, zh, ar
            // and ko stay in the list but can never be selected here.
            for ((code, flag) in languages.take(6)) {
                // The chip whose code equals the current language is filled with the accent color.
                // The default "en" is therefore highlighted on first display.
                Surface(modifier = Modifier.clickable { lang.value = code }, shape = RoundedCornerShape(10.dp), color = if (lang.value == code) Blue else Color.White.copy(alpha = 0.06f)) {
                    Text(flag, modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = Color.White, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        // Input is capped at 300 characters. Pasting longer text keeps only the first 300 rather
        // than rejecting the change.
        OutlinedTextField(value = text.value, onValueChange = { text.value = it.take(300) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), placeholder = { Text(androidx.compose.ui.res.stringResource(R.string.seraphineais_le_message_a_traduire), color = Color.White.copy(alpha = 0.4f)) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = Color.White.copy(alpha = 0.1f), unfocusedContainerColor = Color.White.copy(alpha = 0.06f), cursorColor = Blue, focusedBorderColor = Blue, unfocusedBorderColor = Color.Transparent), shape = RoundedCornerShape(14.dp), minLines = 3)
        Spacer(Modifier.height(12.dp))

        // The button stays disabled while a request is running, so only one translation runs at a
        // time from this screen.
        Button(
            onClick = {
                isLoading.value = true; result.value = ""
                scope.launch {
                    // A null from groupTranslate shows the fixed fallback text rather than an
                    // empty result, so the result card still appears. The text and lang values are
                    // read when the coroutine runs, not when the button is pressed.
                    try { result.value = seraphine.groupTranslate(text.value, lang.value) ?: "Traduction impossible" }
                    catch (e: Exception) { Log.e("GroupTranslator", "Exception", e); result.value = "Erreur de traduction" }
                    // This runs after both the success and the catch branch, so the button is
                    // re-enabled on either outcome. A non-Exception throwable would skip it and
                    // leave the loading state stuck on.
                    isLoading.value = false
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(48.dp),
            enabled = text.value.isNotBlank() && !isLoading.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Blue)
        ) {
            // The spinner is drawn inside the button, before the label, only while a request is
            // pending.
            if (isLoading.value) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
            Text(if (isLoading.value) "Traduction..." else "Traduire pour le groupe")
        }

        // An empty string means there is nothing to show. Both fallback messages are non-empty, so
        // a failed attempt still shows the card.
        if (result.value.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), shape = RoundedCornerShape(14.dp), color = Blue.copy(alpha = 0.08f), border = BorderStroke(1.dp, Blue.copy(alpha = 0.2f))) {
                Text(result.value, modifier = Modifier.padding(14.dp), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}
