/*
 * Renders one selectable chip in a lazy list of category options, drawn from the (emoji, key) pair
 * at the given index. The category state holds the chosen key and is shared with the caller.
 * Tapping a chip writes its key into that state. Every chip compares the same state with its own
 * key, so the old chip loses its highlight on the next recomposition.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

class CategoryItemContent (
    private val items: List<Pair<String, String>>,
    private val category: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val (emoji, key) = items[index]
        // Selection is an exact key match, so two entries with the same key would both show as
        // selected.
        val selected = category.value == key
        val shape = RoundedCornerShape(10.dp)
        val bg =
            if (selected) Color(0xFFE67E22).copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f)
        Surface(
            modifier = Modifier.clickable {
                category.value = key
            },
            shape = shape,
            color = bg
        ) {
            // Only the first character is uppercased, so a key "food" is shown as "Food" after its
            // emoji.
            val name = key.replaceFirstChar { it.uppercase() }
            Text(
                "$emoji $name",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                color = if (selected) OnBackground else OnSurfaceMuted,
                fontSize = 12.sp
            )
        }
    }

}
