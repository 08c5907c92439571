/*
 * Renders one row of a lazy list of ZenFilter values as a rounded, clickable Surface whose tint
 * shows whether that filter is in the active set. invoke gets the item scope, the index and the
 * Composer. It first works out from the changed flags whether the row can be skipped. Otherwise it
 * looks up the filter, reads activeFiltersState, remembers a ZenFilterClick handler and emits a
 * Surface with ZenFilterContent inside. Every row reads its selection from the same
 * activeFiltersState that is handed to its click handler.
 */
package fr.fendaro.togezer.features.zen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import fr.fendaro.togezer.ui.components.compose
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerMint

class ZenFilterItemContent(
    private val items: List<ZenFilter>,
    private val activeFiltersState: MutableState<Set<ZenFilter>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Skips the item when neither the scope nor the index changed.
        var dirty = changed
        // When the caller's flags give no verdict for scope (bits 2 and 4 both clear), the
        // composer compares it itself: 4 is added if scope changed, 2 if it is the same.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Index is treated the same way on its own bits: 32 if it changed, 16 if it is the same.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty and 147 equals 146. For example, changed = 128 with
        // scope and index unchanged gives dirty = 128 + 2 + 16 = 146, so the row is skipped. With
        // changed = 0 dirty ends at 18 or more, never 146, so the row is always built.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is outside items, so the index must come from a list sized to items.
            val filter = items[index]
            composer.startReplaceGroup(-523733024)
            sourceInformation(composer, "CN(f)*198@11291L69,198@11362L353,197@11111L604:ZenPlanFullScreen.kt#hyhw5e")
            // Reading the state's value here makes the row recompose when a new set is stored.
            val selected = activeFiltersState.value.contains(filter)
            val shape = RoundedCornerShape(20.dp)
            val bg =
                if (selected) {
                    TogezerMint.copy(0.15f)
                } else {
                    Color.White.copy(0.05f)
                }
            val modifier = Modifier
            // Remembered click handler, recreated when the selection or the filter changes.
            sourceInformationMarkerStart(composer, 814396712, "CC(remember):ZenPlanFullScreen.kt#9igjgp")
            // Because `or` does not short-circuit, both comparisons run and are recorded on every
            // pass. The handler must be rebuilt when selected flips, since ZenFilterClick is built
            // from that flag and would otherwise keep the old value.
            val inputsChanged = composer.changed(selected) or composer.changed(filter.ordinal)
            var clickHandler = composer.rememberedValue()
            // Composer.Empty means nothing has been stored yet, as on the row's first composition.
            if (inputsChanged || clickHandler == Composer.Empty) {
                clickHandler = ZenFilterClick(selected, filter, activeFiltersState)
                composer.updateRememberedValue(clickHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickHandler as () -> Unit
            sourceInformationMarkerEnd(composer)
            composer.compose { Surface(
                modifier = modifier.clickable(onClick = onClick),
                shape = shape,
                color = bg,
                content = { ZenFilterContent(filter, selected) },
            ) }
            // Closes the group opened before the selection was read; the two calls must stay
            // paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
