/*
 * Renders one lazy-list cell for a filter as an emoji above a label inside a clickable rounded
 * tile. The cell finds its filter by the index the list passes in. When that filter equals the
 * selected one, the tile tint and the label switch to the mint accent and the label turns bold.
 * Tapping only reports the filter through the callback, so whoever owns the selected value must
 * change it.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerMint

internal class FilterToolbarItem(
    private val items: Array<SocialFilter>,
    private val selected: SocialFilter,
    private val onSelect: (SocialFilter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the list must be sized to items.size or this throws.
        val filter = items[index]
        // Selection is tested by equality, so duplicate equal entries would all be highlighted.
        val isSelected = filter == selected
        // clickable comes before background and padding, so the whole padded tile is the touch
        // target, not just the text.
        Column(
            modifier =
                Modifier
                    .clickable { onSelect(filter) }
                    .background(
                        if (isSelected) TogezerMint.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.05f),
                        RoundedCornerShape(8.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The emoji is decorative; the label carries the meaning for accessibility.
            Text(filter.emoji, modifier = Modifier.clearAndSetSemantics {}, fontSize = 20.sp)
            Text(
                filter.label,
                color = if (isSelected) TogezerMint else Color.White.copy(alpha = 0.7f),
                fontSize = 10.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
