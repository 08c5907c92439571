/*
 * Renders items[index] as a GroupRow, marked selected when its id equals the selected entry's id,
 * with a callback bound to that entry.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class GroupListItem(
    private val items: List<GroupEntry>,
    private val selected: GroupEntry?,
    private val onSelect: (GroupEntry) -> Unit
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isSelected = selected?.id == item.id
        // Keyed on onSelect and item, so recomposition reuses one lambda until either changes.
        val onSelectItem = remember(onSelect, item) {
            { onSelect(item) }
        }

        GroupRow(
            group = item,
            isSelected = isSelected,
            onSelect = onSelectItem
        )
    }
}
