/*
 * Lays out one inbox entry of a lazy list: for the given index it reads the element from items as
 * an InboxUI and hands it to InboxRow with a remembered InboxEffacerAction7, which calls
 * onEffacerEntree with the entry's id. The dirty flags built from scope and index gate the whole
 * body. A new action is stored only when onEffacerEntree or the entry instance differs from the
 * last composition; otherwise the remembered one is reused.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Contenu d'une entrée de la boîte de réception : `InboxRow` avec l'action d'effacement mémorisée. */
class InboxItemContent8(
    private val items: List<Any>,
    private val onEffacerEntree: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // If i1 leaves bits 0x6 clear, scope is checked here: 0x4 when changed, 0x2 when equal.
        val initial =
            if (i1 and 0x6 == 0) (if (composer.changed(scope)) 0x4 else 0x2) or i1 else i1
        var dirty = initial
        // For the index, bits 0x30 follow the same pattern with 0x20 or 0x10.
        if (i1 and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(i)) 0x20 else 0x10)
        }
        // Only dirty & 0x93 == 0x92 permits a skip; for instance i1 = 0x80 with nothing changed
        // yields 0x92 and the body is skipped if the composer allows.
        if (!composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
            )
        }
        // Throws if i is out of range or the element is not an InboxUI.
        val inbox = items[i] as InboxUI
        composer.startReplaceGroup(-831819728)
        sourceInformation(
            composer,
            "CN(it)*1097@62439L26,1097@62414L52:PotesScreen.kt#2s1h9a",
        )
        sourceInformationMarkerStart(
            composer, 1635735865, "CC(remember):PotesScreen.kt#9igjgp",
        )
        // Both checks are evaluated because or does not short-circuit.
        val changed = composer.changed(onEffacerEntree) or composer.changedInstance(inbox)
        val remembered = composer.rememberedValue()
        // The first composition finds Empty and always creates the action.
        val invalidated = changed || remembered === Composer.Companion.Empty
        val value = (if (invalidated) {
            val action = InboxEffacerAction7(onEffacerEntree, inbox)
            composer.updateRememberedValue(action)
            action
        } else {
            remembered
        }) as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        InboxRow(inbox, value, composer, 0, 0)
        // Closes the group opened above; the skip path returns before it is opened.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
