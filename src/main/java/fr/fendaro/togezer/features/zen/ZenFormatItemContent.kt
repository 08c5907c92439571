/*
 * Renders one row of a lazy list of ZenFormat values as a full-width clickable card. The card is
 * tinted and outlined when its format equals the one held in formatState. invoke runs a skip check
 * on scope and index, then looks up the format, picks the colors and an optional border, remembers
 * a ZenFormatClick handler, and emits a Surface containing ZenFormatContent. formatState holds at
 * most one format, so a null value selects no row.
 */
package fr.fendaro.togezer.features.zen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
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

class ZenFormatItemContent(
    private val items: List<ZenFormat>,
    private val formatState: MutableState<ZenFormat?>,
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
        // With no verdict in changed for scope, the composer decides it: 4 if scope changed, 2 if
        // it is the same.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Likewise for index: 32 if it changed, 16 if it is the same.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs dirty and 147 to equal 146, for example changed = 128 with both inputs
        // unchanged (128 + 2 + 16). A changed scope or index adds 4 or 32 and forces the body to
        // run.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // An index outside items throws here.
            val format = items[index]
            composer.startReplaceGroup(-637229561)
            sourceInformation(composer, "CN(f)*178@9261L14,178@9277L676,176@8967L986:ZenPlanFullScreen.kt#hyhw5e")
            // Equality with the state's value picks the selected row, and a null state matches no
            // format.
            val isSelected = formatState.value == format
            val cardShape = RoundedCornerShape(14.dp)
            val containerColor = if (isSelected) TogezerMint.copy(0.12f) else Color.White.copy(0.04f)
            // Each branch opens its own replace group with a different key, so moving the
            // selection onto or off this row swaps the group instead of reusing the other branch's
            // slots.
            val borderStroke = if (isSelected) {
                composer.startReplaceGroup(395092522)
                sourceInformation(composer, "177@9146L26")
                // b starts as null and takes whatever the block assigns, so border stays null if
                // the block assigns nothing.
                val border = run { var b: androidx.compose.foundation.BorderStroke? = null; composer.compose { b = ButtonDefaults.outlinedButtonBorder(true) }; b }
                composer.endReplaceGroup()
                border
            } else {
                // The empty group still marks the unselected branch, so the composer can tell the
                // two branches apart.
                composer.startReplaceGroup(-637002643)
                composer.endReplaceGroup()
                null
            }
            val modifier = Modifier.fillMaxWidth()
            // Remembered click handler, recreated when the format changes.
            sourceInformationMarkerStart(composer, 395096190, "CC(remember):ZenPlanFullScreen.kt#9igjgp")
            // Only the format's ordinal keys the handler. ZenFormatClick does not get the
            // selection flag, so a change in selection alone keeps the stored handler.
            val formatChanged = composer.changed(format.ordinal)
            var clickHandler = composer.rememberedValue()
            // Composer.Empty means no handler has been stored for this row yet.
            if (formatChanged || clickHandler == Composer.Empty) {
                clickHandler = ZenFormatClick(format, formatState)
                composer.updateRememberedValue(clickHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickHandler as () -> Unit
            sourceInformationMarkerEnd(composer)
            // borderStroke is null for unselected rows, which gives a Surface with no outline.
            composer.compose { Surface(
                modifier = modifier.clickable(onClick = onClick),
                shape = cardShape,
                color = containerColor,
                border = borderStroke,
                content = { ZenFormatContent(format, isSelected) },
            ) }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps what the row emitted last time instead of running the body again.
            composer.skipToGroupEnd()
        }
    }

}
