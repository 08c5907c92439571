/*
 * Draws one game as a full-width rounded card inside a lazy list, tinted from the item's own
 * color. A tap writes the item into the shared selectedGame state, which the caller reads to learn
 * the choice.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GameCatalogItem(
    item: GameDefinition,
    selectedGame: MutableState<GameDefinition?>,
) {
    val colorAlpha = 0.08f
    val borderAlpha1 = 0.2f
    val borderAlpha2 = 0.1f
    val cornerRadius = 16.dp

    val cardShape = RoundedCornerShape(cornerRadius)
    val cardColor = item.color.copy(alpha = colorAlpha)
    // The border keeps the outlined-button border but swaps its brush for a gradient that fades
    // from 0.2 to 0.1 alpha of the item color.
    val cardBorder = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
        brush = Brush.linearGradient(
            listOf(
                item.color.copy(alpha = borderAlpha1),
                item.color.copy(alpha = borderAlpha2),
            )
        )
    )

    // The lambda is keyed on item, so a card reused for another game sets the new item and not the
    // old one.
    val onGameClick = remember(item) { { selectedGame.value = item } }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onGameClick),
        shape = cardShape,
        color = cardColor,
        border = cardBorder,
    ) {
        GameCatalogCardContent(item)
    }
}
