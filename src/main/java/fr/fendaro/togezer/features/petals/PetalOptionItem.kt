/*
 * Renders one petal option as a row in a lazy list. The row counts as selected when its id matches
 * the option stored for this petal. A click records that choice and then moves the active petal to
 * the first petal that still has no answer.
 */
package fr.fendaro.togezer.features.petals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.PetalOptionItem(
    index: Int,
    items: List<PetalOption>,
    petal: Petal,
    selections: MutableState<Map<Petal, PetalOption>>,
    activePetal: MutableState<Petal?>,
) {
    val option = items[index]
    val isSelected = selections.value[petal]?.id == option.id
    OptionRow(
        option = option,
        isSelected = isSelected,
        onClick = remember(petal, option) {
            {
                selections.value = selections.value + (petal to option)
                // Scans petals in declaration order, and the active petal becomes null once every
                // petal has a selection.
                activePetal.value = Petal.entries.firstOrNull { it !in selections.value.keys }
            }
        },
    )
}
