/*
 * Renders one lazy-list row per index as an ActivityRow, marked selected when its id equals the
 * selection's id.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ActivityListItemContent(
    private val items: List<ActivityEntry>,
    private val selected: ActivityEntry?,
    private val onSelect: (ActivityEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        val e = items[index]
        // remember keyed on onSelect and the entry keeps one tap lambda across recompositions.
        ActivityRow(a = e, selected = selected?.id == e.id, onTap = remember(onSelect, e) { { onSelect(e) } })
    }
}
