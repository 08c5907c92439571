/*
 * Draws one tag chip for a pulse card: invoke looks up the tag at the given index and shows it as
 * "#"-prefixed mint text on a rounded, faintly mint surface.
 */
package fr.fendaro.togezer.features.pulse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerMint

// Renders one "#tag" chip of a pulse card's tag row.
class PulseCardItemsContent(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The tag is read by position, so index must lie within items or List.get throws.
        val tag = items[index]
        Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = TogezerMint.copy(alpha = 0.12f),
                            ) {
                                // The padding is on the Text inside the Surface, so the tinted
                                // background extends around the label.
                                Text(
                                    text = "#$tag",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                    color = TogezerMint,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
    }

}
