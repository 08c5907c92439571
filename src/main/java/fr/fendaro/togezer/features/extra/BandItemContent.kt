/*
 * Draws one row of a selectable frequency list from (frequency, label) pairs, with newFreq holding
 * the chosen frequency. A click stores the row's frequency there, and rows that read that state
 * then recompose so the matching ones are highlighted.
 */
package fr.fendaro.togezer.features.extra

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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerCyan

internal class BandItemContent(
    private val items: List<Pair<String, String>>,
    private val newFreq: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // Splits the pair into frequency and label; an index outside items throws.
        val (f, l) = items[i]
        // Plain string equality, so duplicate frequencies are highlighted together.
        val isSel = newFreq.value == f
        val bg = if (isSel) TogezerCyan.copy(0.2f) else Color.White.copy(0.05f)
        val shape = RoundedCornerShape(10.dp)
        // Keyed on the frequency, so the click lambda is kept across recompositions and rebuilt
        // only when the row shows another frequency.
        val onItemClick = remember(f) { { newFreq.value = f }  }
        Surface(shape = shape, color = bg, modifier = Modifier.clickable(onClick = onItemClick)) {
            // The same selection flag sets the label's colour and weight.
            BandItemLabel(isSel, l)
        }
    }
}

/** Le libellé d'une fréquence, en gras quand elle est choisie. */
@Composable
internal fun BandItemLabel(isSel: Boolean, label: String) =
    Text(label, color = if (isSel) TogezerCyan else OnBackground, fontSize = 13.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
