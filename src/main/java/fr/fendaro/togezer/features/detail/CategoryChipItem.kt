/*
 * Renders one selectable category chip of a lazy list per index. The pair at that index gives the
 * label and the category key, and the chip is tinted when that key equals the shared selected
 * category. A click hands the coroutine scope and the shared selection, searching, results and
 * destination states to selectChipAndSearch.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.CoroutineScope

internal class CategoryChipItem(
    private val items: List<Pair<String, String>>,
    private val scope: CoroutineScope,
    private val selectedCategory: MutableState<String?>,
    private val isSearching: MutableState<Boolean>,
    private val results: MutableState<List<ExperienceOffer>>,
    private val destination: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val (label, category) = items[index]
        val isSelected = selectedCategory.value == category
        val shape = RoundedCornerShape(16.dp)
        val color = if (isSelected) TogezerViolet.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f)
        // Inside invoke the parameter named scope is the LazyItemScope, so this.scope is needed to
        // reach the CoroutineScope. Keying remember on isSelected, category and that scope
        // rebuilds the lambda whenever the selection flips, so the click always passes the current
        // isSelected.
        val onClick = remember(isSelected, category, this.scope) {
            {
                selectChipAndSearch(
                    isSelected, category, selectedCategory, this.scope, isSearching, results, destination
                )
            }
        }
        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = shape,
            color = color,
            content = { ChipLabel(isSelected = isSelected, text = label) }
        )
    }
}
