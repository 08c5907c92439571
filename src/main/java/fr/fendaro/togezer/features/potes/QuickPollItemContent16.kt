/*
 * Displays one quick poll from a lazy list: the element at the given index is cast to QuickPoll
 * and passed to QuickPollCard together with a vote callback. The callback is
 * QuickPollNoOpCallback, whose invoke does nothing, so votes made from this card have no effect
 * here. It is remembered with no keys: it is stored on the first composition and returned
 * unchanged afterward, whatever poll is shown.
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
import fr.fendaro.togezer.features.quickpoll.QuickPoll
import fr.fendaro.togezer.features.quickpoll.QuickPollCard

/**
 * Contenu d'un sondage rapide affiché avec le rappel de vote sans effet partagé,
 * mémorisé une seule fois.
 */
class QuickPollItemContent16(
    private val items: List<Any>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 0x6 of i1 unset means scope is compared here: 0x4 if changed, 0x2 if not.
        val initial =
            if (i1 and 0x6 == 0) (if (composer.changed(scope)) 0x4 else 0x2) or i1 else i1
        var dirty = initial
        // The index gets 0x20 or 0x10 in the same way when bits 0x30 of i1 are unset.
        if (i1 and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(i)) 0x20 else 0x10)
        }
        // A skip needs dirty & 0x93 to be 0x92; e.g. i1 = 0x80 with scope and index unchanged
        // gives 0x92.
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
        // Fails with an exception when i is out of range or the element is not a QuickPoll.
        val poll = items[i] as QuickPoll
        composer.startReplaceGroup(-588901864)
        sourceInformation(
            composer,
            "CN(poll)*1108@62951L3,1107@62890L86:PotesScreen.kt#2s1h9a",
        )
        sourceInformationMarkerStart(
            composer, 1505026990, "CC(remember):PotesScreen.kt#9igjgp",
        )
        val remembered = composer.rememberedValue()
        // Only the Empty check decides, so a change of poll never replaces the stored callback.
        val value = (if (remembered === Composer.Companion.Empty) {
            val callback = QuickPollNoOpCallback
            composer.updateRememberedValue(callback)
            callback
        } else {
            remembered
        }) as Function1<String, Unit>
        sourceInformationMarkerEnd(composer)
        QuickPollCard(poll, value, composer, 48)
        // Matches startReplaceGroup; the skip path returns before the group opens.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
