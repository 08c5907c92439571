package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TripItem(
    private val items: List<TripUI>,
    private val onTripTap: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val ui = items[i]
        // Remembering on both the callback and the item keeps the tap lambda stable across
        // recompositions, so TripCard can skip when neither changes.
        val onTap = remember(onTripTap, ui) { TripTapAction(onTripTap, ui) }
        TripCard(ui, onTap)
    }
}
