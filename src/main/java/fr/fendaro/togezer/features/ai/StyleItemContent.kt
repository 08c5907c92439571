/*
 * Builds the item-rendering lambda for a lazy list of style chips, where each chip is a tappable
 * Surface showing an emoji and a label. Selection lives in the shared selectedStyle state. Each
 * chip reads it to choose its background and text colour, so a change in selection recomposes the
 * chips. A tap hands the chip's style and that state to StyleSelectClick.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.features.extra.V

/**
 * Each index is cast to StyleIA without a check, so items must hold only StyleIA values. isEN is
 * captured when the lambda is built. The click handler is remembered per style ordinal, so it is
 * rebuilt only when a slot shows a different style.
 */
fun styleItemContent(
    items: List<Any?>,
    selectedStyle: MutableState<StyleIA>,
    isEN: Boolean,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val style = items[index] as StyleIA
    val chipShape = RoundedCornerShape(20.dp)
    val actif = selectedStyle.value == style
    val chipBg = if (actif) V.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f)
    val styleOrdinal = style.ordinal
    val onClick = remember(styleOrdinal) { StyleSelectClick(style, selectedStyle) }
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = chipShape, color = chipBg) {
        // clearAndSetSemantics replaces the text's own semantics with StyleChipSemantics, which is
        // remembered per language and style and recreated when either one changes.
        Text(
            text = "${style.emoji} ${if (isEN) style.libelleEN else style.libelleFR}",
            color = if (selectedStyle.value == style) V else Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .clearAndSetSemantics(remember(isEN, styleOrdinal) { StyleChipSemantics(isEN, style) }),
        )
    }
}
