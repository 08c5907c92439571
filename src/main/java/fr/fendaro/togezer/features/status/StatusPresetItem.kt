/*
 * Renders one preset cell as a clickable rounded surface. A preset is active when the shared
 * custom text equals its text, which gives it a violet tint and a gradient border. Clicking runs
 * the action that selectPreset builds from the preset and the shared emoji, text, expiry and
 * custom-mode states.
 */
package fr.fendaro.togezer.features.status

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.ui.theme.TogezerViolet

class StatusPresetItem(
    private val items: List<StatusPreset>,
    private val customText: MutableState<String>,
    private val selectedEmoji: MutableState<String>,
    private val selectedExpiry: MutableState<StatusExpiry>,
    private val showCustom: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val p = items[index]
        // Matching uses text alone. Any preset whose text equals the current custom text shows as
        // active, even if it was not clicked.
        val isActive = customText.value == p.text
        val shape = RoundedCornerShape(10.dp)
        val bgColor =
            if (isActive) {
                TogezerViolet.copy(alpha = 0.2f)
            } else {
                Color.White.copy(alpha = 0.05f)
            }
        // Inactive cells get a null border, so they draw no outline.
        val borderStroke =
            if (isActive) {
                ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                    brush = Brush.linearGradient(listOf(TogezerViolet.copy(alpha = 0.5f), TogezerViolet.copy(alpha = 0.3f))),
                )
            } else {
                null
            }

        // selectPreset runs when this value is computed, and its return value is the click action.
        // Keying on the preset rebuilds the action only when the preset changes.
        val onClick = remember(p) { selectPreset(p, selectedEmoji, customText, selectedExpiry, showCustom) }

        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = shape,
            color = bgColor,
            border = borderStroke,
        ) {
            presetLabel(p)
        }
    }
}
