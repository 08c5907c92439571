/*
 * Renders one emoji cell as a clickable rounded surface whose tint shows whether its emoji is the
 * shared selection. The click action comes from selectEmoji.
 */
package fr.fendaro.togezer.features.status

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.ui.theme.TogezerViolet

class StatusEmojiItem(
    private val items: List<String>,
    private val selectedEmoji: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val e = items[index]
        val shape = RoundedCornerShape(6.dp)
        // Only cells whose emoji equals the shared selection get the 20% violet tint, so repeated
        // emoji in the list would all show as selected.
        val bgColor =
            if (selectedEmoji.value == e) {
                TogezerViolet.copy(alpha = 0.2f)
            } else {
                Color.Transparent
            }

        // selectEmoji runs when this value is computed, and its return value is the click action.
        // Keying on e rebuilds the action only when the cell's emoji changes.
        val onClick = remember(e) { selectEmoji(e, selectedEmoji) }

        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = shape,
            color = bgColor,
        ) {
            emojiLabel(e)
        }
    }
}
