/*
 * Renders one lazy-list row per index as a CDCRow, marked selected when its id equals the
 * selection's id.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CDCListItemContent(
    private val items: List<CDCEntry>,
    private val selected: CDCEntry?,
    private val onSelect: (CDCEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        val e = items[index]
        // remember keyed on onSelect and the entry keeps the same tap lambda across
        // recompositions.
        CDCRow(e = e, selected = selected?.id == e.id, onTap = remember(onSelect, e) { { onSelect(e) } })
    }
}
