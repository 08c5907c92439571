/*
 * Renders the split record found at a list index as a RecordRow, reading the list given at
 * construction.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RecordRowItemContent(
    private val items: List<SplitRecord>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        RecordRow(record = record)
    }
}
