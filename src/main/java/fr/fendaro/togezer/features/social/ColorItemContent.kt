/*
 * Draws one swatch of a lazy color list: it reads the string at the given index, parses it into a
 * color and shows a 28dp clickable circle, bordered white only when that string equals the shared
 * selection. A click hands the string to a remembered ColorClickAction, which writes it into the
 * selection state.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerMint

private class ColorItemContent(
    private val items: List<String>,
    private val selectedColor: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val c = items[index]
        // Strings the platform parser rejects fall back to TogezerMint rather than throwing.
        val color = try {
            Color(android.graphics.Color.parseColor(c))
        } catch (_: Exception) {
            TogezerMint
        }
        val shape = CircleShape
        val modifier = Modifier
            .size(28.dp)
            .clip(shape)
            .background(color)
            .border(2.dp, if (selectedColor.value == c) Color.White else Color.Transparent, shape)
        // Rebuilt only when the string at this index changes.
        val onClick = remember(c) { ColorClickAction(c, selectedColor) }
        Box(
            modifier.clickable(onClick = onClick),
        )
    }
}
