package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors read the state's current value without copying it, so callers in a composable
 * are recomposed when it changes.
 */
private fun readInputText(state: MutableState<String>): String =
    state.value

private fun readResultText(state: MutableState<String>): String =
    state.value

private fun readTargetLang(state: MutableState<String>): String =
    state.value

private fun isTranslating(state: MutableState<Boolean>): Boolean =
    state.value

private fun setTranslating(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

// Picking a suggestion chip selects it as the target language
private fun selectSuggestion(s: String, targetLang: MutableState<String>) {
    targetLang.value = s
}

@Composable
private fun SuggestionText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        fontSize = 20.sp
    )
}

/**
 * Every keystroke replaces the whole input text with the new field value.
 */
private fun onInputChange(inputText: MutableState<String>, newValue: String) {
    inputText.value = newValue
}

private fun onTranslateClick(
    scope: CoroutineScope,
    inputText: MutableState<String>,
    targetLang: MutableState<String>,
    resultText: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    // The coroutine runs in the caller's scope, so cancelling that scope (e.g. leaving the
    // composition) cancels an in-flight translation; the click handler itself returns at once.
    scope.launch {
        runTranslation(inputText, targetLang, resultText, isLoading)
    }
}

@Composable
private fun RowScope.TranslateButtonLabel(isLoading: MutableState<Boolean>) {
    Text(
        if (isTranslating(isLoading)) "⏳ Traduction..." else "🌐 Traduire",
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun ResultText(resultText: MutableState<String>) {
    Text(
        text = readResultText(resultText),
        color = Color.White,
        fontSize = 15.sp,
        modifier = Modifier.padding(14.dp)
    )
}
