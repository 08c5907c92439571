/*
 * Renders items[index] as a MessageRow, marked selected when its id equals the selected message's
 * id, with a callback bound to that message.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MessageListItem(
    private val items: List<MessageEntry>,
    private val selected: MessageEntry?,
    private val onSelect: (MessageEntry) -> Unit
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isSelected = selected?.id == item.id
        // Keyed on onSelect and item, so recomposition reuses one lambda until either changes.
        val onSelectItem = remember(onSelect, item) {
            { onSelect(item) }
        }

        MessageRow(
            message = item,
            isSelected = isSelected,
            onSelect = onSelectItem
        )
    }
}
