/*
 * Renders the bill item at a given list index inside a rounded surface with a faint white tint,
 * and hands the item's own layout to BillItemContent.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** One bill item row — Surface + [BillItemContent] per index. */
internal class BillItemRow(
    private val items: List<BillItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list; an out-of-range index throws instead of rendering
        // nothing.
        val item = items[index]
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha = 0.04f),
        ) {
            BillItemContent(item)
        }
    }
}
