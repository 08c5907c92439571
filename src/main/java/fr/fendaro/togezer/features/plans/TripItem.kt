/*
 * Renders the TripCard for the item at index i of items, so one instance can serve as the
 * per-index content for a lazy list of trips.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import fr.fendaro.togezer.ui.components.compose
import androidx.compose.runtime.remember

internal class TripItem(
    private val items: List<TripUI>,
    private val onTripTap: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int,
    ) = composer.compose {
        val ui = items[i]
        // Keyed on both the callback and the item, the tap action is rebuilt only when either one
        // changes.
        val onTap = remember(onTripTap, ui) { TripTapAction(onTripTap, ui) }
        TripCard(ui, onTap)
    }
}
