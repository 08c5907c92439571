/*
 * Draws the lazy-list row at itemIndex as an NTCard for items[itemIndex], and a tap on it passes
 * that entry's id to onNTTap.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class NouveauNTEventsContent(
    private val items: List<NTEventUI>,
    private val onNTTap: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        val ui = items[itemIndex]
        NTCard(ui) { onNTTap(ui.id) }
    }
}
