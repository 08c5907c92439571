/*
 * Renders one lazy-list row by showing the game at the given index as a card and storing it in the
 * shared selection state when clicked.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class GameItemContent(
    private val items: List<GameDef>,
    private val isFr: Boolean,
    private val selectedGameState: MutableState<GameDef?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws.
        val def = items[index]
        // Click handler that selects this game, remembered per game
        val onClickSelect: () -> Unit = remember(def) { { selectedGameState.value = def } }
        GameCard(def = def, isFr = isFr, onClick = onClickSelect)
    }
}
