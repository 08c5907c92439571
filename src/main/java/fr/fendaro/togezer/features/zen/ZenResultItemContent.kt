/*
 * Renders one row of a lazy list of ZenResult values as a full-width clickable Surface, tinted
 * mint when its result equals the one held in selectedResultState. invoke first decides from the
 * changed flags and the composer's comparisons whether the row can be skipped. Otherwise it looks
 * up the result, remembers a ZenResultClick handler built from the current selection flag, and
 * emits ZenResultContent inside the Surface. Every row and every handler shares the same
 * selectedResultState, and a null value selects no row.
 */
package fr.fendaro.togezer.features.zen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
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

class ZenResultItemContent(
    private val items: List<ZenResult>,
    private val selectedResultState: MutableState<ZenResult?>,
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
        // The composer compares scope only when changed gives no verdict for it: 4 means it
        // changed, 2 means it is the same.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The same check for index uses 32 for changed and 16 for the same.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Only dirty and 147 == 146 skips the row, for example changed = 128 plus 2 and 16 from
        // two unchanged inputs. With changed = 0 the row is always built.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws when index falls outside items.
            val result = items[index]
            composer.startReplaceGroup(-482689874)
            sourceInformation(composer, "CN(r)*211@12844L41,211@12887L1365,210@12654L1598:ZenPlanFullScreen.kt#hyhw5e")
            // The comparison uses ==, so two equal results in items would both show as selected.
            val isSelected = selectedResultState.value == result
            val shape = RoundedCornerShape(14.dp)
            val bg =
                if (isSelected) TogezerMint.copy(0.10f) else Color.White.copy(0.04f)
            val modifier = Modifier.fillMaxWidth()
            // Remembered click handler, recreated when the selection or the result changes.
            sourceInformationMarkerStart(composer, -1955226970, "CC(remember):ZenPlanFullScreen.kt#9igjgp")
            // changedInstance compares the result by reference, not through an ordinal as filters
            // and formats do. The selection flag is also part of the key because ZenResultClick is
            // built from it, and `or` keeps both comparisons running on every pass.
            val inputsChanged = composer.changed(isSelected) or composer.changedInstance(result)
            var clickHandler = composer.rememberedValue()
            // Composer.Empty marks a row that has no stored handler yet.
            if (inputsChanged || clickHandler == Composer.Empty) {
                clickHandler = ZenResultClick(isSelected, result, selectedResultState)
                composer.updateRememberedValue(clickHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickHandler as () -> Unit
            sourceInformationMarkerEnd(composer)
            composer.compose { Surface(
                modifier = modifier.clickable(onClick = onClick),
                shape,
                color = bg,
                content = { ZenResultContent(result, isSelected) },
            ) }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
