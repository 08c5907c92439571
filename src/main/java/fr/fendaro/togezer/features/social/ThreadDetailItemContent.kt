/*
 * Draws one thread reply in a lazy list. It picks the reply by index from the list given at
 * construction and wraps it in an indented, rounded, faintly tinted surface.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ThreadDetailItemContent(
    private val items: List<BandReply>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or the lookup throws.
        val reply = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha=0.03f),
        ) {
            ThreadReplyContent(reply)
        }
    }
}
