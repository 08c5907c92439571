/*
 * Draws the lazy-list row for one index as a card whose click puts that event into the shared
 * selection.
 */
package fr.fendaro.togezer.features.experiences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ShotgunItemContent(
    private val items: List<ShotgunEvent>,
    private val selected: MutableState<ShotgunEvent?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        // Keyed on the event, so the same click lambda is kept between recompositions.
        val click = remember(event) { { selected.value = event } }
        ShotgunCard(event, click)
    }
}
