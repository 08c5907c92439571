/*
 * Renders one message of a list as a bubble inside a lazy list item, aligned right for the user
 * and left otherwise, with the bubble text drawn through RecoChatBubbleText.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecoChatItem(private val items: List<Pair<String, String>>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or the list access throws.
        val (sender, text) = items[index]
        // Only the exact sender "user" counts as the user; any other sender is drawn on the left
        // in SurfaceBg.
        val isUser = sender == "user"
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                modifier = Modifier.widthIn(max = 280.dp),
                shape = RoundedCornerShape(16.dp),
                color = if (isUser) Purple.copy(alpha = 0.3f) else SurfaceBg,
            ) {
                RecoChatBubbleText(text)
            }
        }
    }
}

/** Le texte d'une bulle de la reco de lieux. */
@Composable
internal fun RecoChatBubbleText(text: String) = RecoChatMessageContent(text).invoke()
