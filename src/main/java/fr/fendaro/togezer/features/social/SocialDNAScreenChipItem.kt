/*
 * Renders one FilterChip for the entry at a given index of items. It marks the chip selected when
 * that entry equals the shared selectedType value, and hands the click to filterChipClick together
 * with both shared states, scope and uid.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

// Filter chip for one entry of the type list; the selected entry is highlighted with the accent color.
internal class SocialDNAScreenChipItem(private val items: List<String>, private val scope: CoroutineScope, private val uid: String, private val selectedType: MutableState<String>, private val suggestions: MutableState<List<DNASuggestion>>) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val type: String = items.get(index)
    val selected: Boolean = selectedType.value == type
    // Keyed on scope, uid and type, so the click lambda is rebuilt only when one of these changes.
    val cd: () -> Unit = remember(scope, uid, type) {
      filterChipClick(type, scope, uid, selectedType, suggestions)
    }
    FilterChip(selected = selected, onClick = cd, label = filterChipLabel(type), colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accent.copy(alpha = 0.3F)))
  }
}
