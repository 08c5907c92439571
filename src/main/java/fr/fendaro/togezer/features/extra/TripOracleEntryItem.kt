/*
 * Renders one tappable tile of a lazy list by index, and passes that tile's text and the shared
 * input state to tripOracleEntryClick when tapped.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TripOracleEntryItem(
    private val items: List<String>,
    private val inputState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(it: Int) { val tile = items[it]
                    // The same string labels the surface and is handed to the click handler, and
                    // an index outside items throws.
                    Surface(Modifier.clickable { tripOracleEntryClick(tile = tile, inputState = inputState) }, shape = RoundedCornerShape(20.dp), color = V.copy(alpha = 0.1f)) { TripOracleLabel(text = tile) } }
}
