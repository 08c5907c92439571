/*
 * Draws one tappable chip for an AI style. Tapping stores the style in shared state, and the chip
 * compares that state with its own style to choose its tint, border and bold label.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.features.extra.V

@Composable internal fun StyleChip(style: StyleIA, selectedStyle: MutableState<StyleIA>, isEN: Boolean) {
    // Chips that share one state show as selected only when they equal its current value.
    val sel = selectedStyle.value == style
    Surface(Modifier.clickable { selectedStyle.value = style },
        shape = RoundedCornerShape(20.dp),
        color = if (sel) V.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f),
        border = if (sel) BorderStroke(1.dp, V.copy(alpha = 0.5f)) else null) {
        Text("✨ ${if (isEN) style.libelleEN else style.libelleFR}",
            modifier = Modifier
                .clearAndSetSemantics { contentDescription = if (isEN) style.libelleEN else style.libelleFR }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White, fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
    }
}
