package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private val Purple = TogezerPink
@Composable
fun TgzVoiceHeader(state: MutableState<String>) {
    Column(modifier = Modifier.padding(20.dp)) {
        // The label uses the theme pink at 60% alpha, so it reads weaker than the white body text
        // under it.
        Text(stringResource(R.string.seraphineais_tgz_voice), color = Purple.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(modifier = Modifier.height(8.dp))
        // Reads state.value during composition, so every write to state recomposes this text.
        Text(displayedText(state), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Writes the new text into state unchanged, with no trimming and no check for an empty string.
 */
fun tgzVoiceOnTextChanged(state: MutableState<String>, it: String) {
    setDisplayedLabel(state, it)
}

@Composable
fun RowScope.TgzVoiceButtonLabel(s: String) {
    // A sparkle and a space always come before the label; an empty s still shows the sparkle.
    Text("✨ " + s, fontWeight = FontWeight.Bold)
}

/**
 * Copies the text in state into state1 while state2 is true. If that fails, the exception message
 * goes into state3, falling back to "Erreur Seraphine" when the message is null. The finally block
 * resets state2 to false on success and on error alike, so the recording flag cannot stay stuck
 * on.
 */
fun tgzVoiceLaunch(scope: CoroutineScope, state: MutableState<String>, state1: MutableState<String>, state2: MutableState<Boolean>, state3: MutableState<String>) {
    scope.launch {
        setRecording(state2, true)
        try {
            // Only this copy is guarded; an exception thrown here leaves state1 with its previous
            // value.
            setDisplayedText(state1, displayedLabel(state))
        } catch (exception: Exception) {
            setDisplayedHint(state3, (exception.message ?: "Erreur Seraphine"))
        } finally {
            setRecording(state2, false)
        }
    }
}

@Composable
fun tgzVoiceContent() {
    TGZVoiceScreen()
}

private fun setSocialPredictorResult(state: MutableState<org.json.JSONObject?>, result: org.json.JSONObject) {
    state.value = result
}

fun setPhotoCuratorResult(state: MutableState<org.json.JSONObject?>, result: org.json.JSONObject) {
    state.value = result
}

@Composable
fun socialPredictorContent(bandId: String, s: String) {
    SocialPredictorScreen(bandId, s)
}

@Composable
fun aiPhotoCuratorContent(eventId: String, s: String) {
    AIPhotoCuratorScreen(eventId, s)
}

fun setPersonalityResult(state: MutableState<org.json.JSONObject?>, result: org.json.JSONObject) {
    state.value = result
}

@Composable
fun personalityInsightsContent() {
    PersonalityInsightsScreen()
}

private fun setTranslatorInput(state: MutableState<String>, s: String) {
    state.value = s
}

fun setTranslatorOutput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTranslatorStatus(state: MutableState<String>, s: String) {
    state.value = s
}

@Composable
fun groupTranslatorContent() {
    GroupTranslatorScreen()
}

fun setDisplayedLabel(state: MutableState<String>, s: String) {
    state.value = s
}

fun setDisplayedText(state: MutableState<String>, s: String) {
    state.value = s
}

fun setDisplayedHint(state: MutableState<String>, s: String) {
    state.value = s
}

fun displayedLabel(state: MutableState<String>): String {
    return state.value
}

private fun displayedText(state: MutableState<String>): String {
    return state.value
}

private fun displayedHint(state: MutableState<String>): String {
    return state.value
}

private fun isRecording(state: MutableState<Boolean>): Boolean {
    return state.value
}

// Rethrows any throwable without declaring it
private fun <T : Throwable> sneakyThrow(exception: Throwable): T {
    throw exception
}

fun setRecording(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Does nothing at all when called.
 */
fun tgzVoiceEmptyAction() {
}
