/*
 * Draws one entry of a lazy emoji list as the string at the given index, shown by EmojiTextContent
 * inside a clickable rounded surface. The surface is tinted faint white only when that string
 * equals the shared selection.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class EmojiItemContent(
    private val items: List<String>,
    private val selectedEmoji: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val em = items[index]
        val shape = RoundedCornerShape(8.dp)
        val bg = if (selectedEmoji.value == em) Color.White.copy(alpha = 0.12f) else Color.Transparent
        // A click stores this emoji through a callback remembered per emoji string.
        val modifier = Modifier.clickable(onClick = remember(em) { EmojiClickAction(em, selectedEmoji) })
        Surface(
            modifier,
            shape = shape,
            color = bg,
        ) {
            EmojiTextContent(em)()
        }
    }
}
