/*
 * Shows the type's emoji and label as 12 sp text. It replaces the text's semantics so that screen
 * readers announce only the label.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.sp

internal class TypeLabelContent(private val type: String) {

    @Composable
    operator fun invoke() {
        invokeimpl()
    }

    @Composable
    fun invokeimpl() {
        // The emoji and the label are joined by a single space.
        val content = "${typeEmoji[type]} ${typeLabel[type]}"
        // Keyed on type, so the semantics object is rebuilt only when the type changes.
        val semantics = remember(type) { TypeDescriptionSemantics(type) }
        Text(
            text = content,
            modifier = Modifier.clearAndSetSemantics(semantics),
            fontSize = 12.sp
        )
    }
}
