/*
 * Renders one tappable chip per item of a lazy list, where each item is an id, label and color
 * triple picked by index. Tapping flips that id's flag in the shared SnapshotStateMap, and because
 * the map is snapshot state, the flip triggers recomposition.
 */
package fr.fendaro.togezer.features.extra2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Layer chip per item: tapping toggles the layer on or off.
 */
internal class MapStudioItemContent(
    private val items: List<Triple<String, String, Color>>,
    private val layers: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val (id, label, color) = items[index]
        // Ids missing from the map count as off, so the first tap stores true for them.
        val on = layers[id] ?: false
        // The click handler writes the negation of the value read at composition, so on=false
        // stores true. The chip shows its own color only when the layer is on.
        Surface(
            modifier = Modifier.clickable { layers[id] = !on },
            shape = RoundedCornerShape(10.dp),
            color = if (on) color.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.08f),
        ) {
            Text(label,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
