/*
 * Draws one selectable tab chip in a lazy list and makes a click write that tab into the shared
 * tabState. Each row decides its highlight by comparing its own tab with the current value of that
 * state. Every row reads that state, so all rows restyle when one is clicked.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerTextSecondary
import fr.fendaro.togezer.ui.theme.TogezerViolet

/** Lazy list row for one tab of the edit screen; clicking it selects the tab. */
class NTEditTabItem(
    private val items: List<NTEditTab>,
    private val tabState: MutableState<NTEditTab>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val tab = items[index]
        // Reading tabState.value during composition subscribes this row to it, so the row
        // recomposes when another tab is chosen; the comparison uses NTEditTab's equals.
        val selected = tab == tabState.value
        val tabShape = RoundedCornerShape(10.dp)
        // A selected tab gets violet at 0.2 alpha; other tabs get white at 0.05 alpha, a faint
        // card.
        val tabColor = if (selected) TogezerViolet.copy(alpha = 0.2f)
        else Color.White.copy(alpha = 0.05f)

        val owner = tab
        val state = tabState
        // The whole surface is the click target, not just the icon or the label.
        Surface(
            modifier = Modifier.clickable { state.value = owner },
            shape = tabShape,
            color = tabColor
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
            ) {
                // The icon has no accessibility label; the label Text beside it names the tab, and
                // both share the selected or secondary tint.
                androidx.compose.material3.Icon(
                    imageVector = tab.icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (selected) TogezerViolet else TogezerTextSecondary
                )
                androidx.compose.material3.Text(
                    text = tab.label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selected) TogezerViolet else TogezerTextSecondary
                )
            }
        }
    }
}
