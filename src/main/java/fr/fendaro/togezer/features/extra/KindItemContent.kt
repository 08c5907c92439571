/*
 * Renders one selectable event-kind row from an (emoji, kind) pair. Tapping it writes both values
 * into shared states, and the row whose kind equals the current kind state is highlighted in
 * violet.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerViolet

internal class KindItemContent(
    private val items: List<Pair<String, String>>,
    private val kind: MutableState<String>,
    private val kindEmoji: MutableState<String>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Paire (emoji, type)
        val item = items[index]
        // Selection is by kind text alone, so two pairs with the same kind would both highlight.
        val isSelected = kind.value == item.second
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Both states are set together so that the emoji follows the chosen kind.
                    kind.value = item.second
                    kindEmoji.value = item.first
                },
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) TogezerViolet.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f)
        ) {
            // Gets the same selection flag that drives the card colour.
            KindContent(item.first, isSelected, item.second)
        }
    }
}
