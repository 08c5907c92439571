/*
 * Draws one clickable suggestion row in a lazy list, taking its string from items by index.
 * Tapping the row writes that string into the shared question state.
 */
package fr.fendaro.togezer.features.fantome

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class FantomeLaunchItemContent(
    private val items: List<String>,
    private val question: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or this throws; the scope parameter is not read.
        val s = items[index]
        // Picking a suggestion puts it into the question field.
        val onClick: () -> Unit = remember(s) { { question.value = s } }
        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = Color.White.copy(alpha = 0.06f),
        ) {
            Text(text = s)
        }
    }
}
