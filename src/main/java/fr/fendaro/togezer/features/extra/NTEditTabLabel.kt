/*
 * Shows a tab title as its emoji and label, bold and in the main colour when selected, muted
 * otherwise.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

@Composable
internal fun NTEditTabLabel(t: NTEditTab, sel: Boolean) {
    // clearAndSetSemantics replaces the Text's own semantics, so screen readers hear only the
    // label from TabDescription. remember(t) reuses that block until the tab changes.
    Text(
        text = "${t.emoji} ${t.label}",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).clearAndSetSemantics(
            properties = remember(t) { TabDescription(t) }
        ),
        color = if (sel) OnBackground else OnSurfaceMuted,
        fontSize = 12.sp,
        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
    )
}
