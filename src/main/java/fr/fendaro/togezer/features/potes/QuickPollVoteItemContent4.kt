/*
 * Shows one quick poll from a lazy list with a working vote callback: the element at the given
 * index is cast to QuickPoll and given to QuickPollCard with a remembered QuickPollVoteAction6
 * built from onVote and that poll. The dirty flags from scope and index decide first whether the
 * body runs. The action is rebuilt only when onVote or the poll instance changes, so each poll
 * gets its own action and an unchanged poll keeps the same one.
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
 * Contenu d'un sondage rapide avec son action de vote, mémorisée par sondage.
 */
class QuickPollVoteItemContent4(
    private val items: List<Any>,
    private val onVote: (String, String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // With bits 0x6 of i1 clear, scope is compared here and marked 0x4 (changed) or 0x2
        // (same).
        val initial =
            if (i1 and 0x6 == 0) (if (composer.changed(scope)) 0x4 else 0x2) or i1 else i1
        var dirty = initial
        // The index is marked 0x20 or 0x10 likewise when bits 0x30 are clear.
        if (i1 and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(i)) 0x20 else 0x10)
        }
        // A skip is possible only if dirty & 0x93 equals 0x92, as with i1 = 0x80 and no change,
        // which gives 0x92.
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
        // An index out of range or an element that is not a QuickPoll throws here.
        val poll = items[i] as QuickPoll
        composer.startReplaceGroup(-1550105928)
        sourceInformation(
            composer,
            "CN(poll)*1084@61854L41,1083@61793L124:PotesScreen.kt#2s1h9a",
        )
        sourceInformationMarkerStart(
            composer, 88547086, "CC(remember):PotesScreen.kt#9igjgp",
        )
        // The plain or evaluates both comparisons on every pass.
        val changed = composer.changed(onVote) or composer.changedInstance(poll)
        val remembered = composer.rememberedValue()
        // On the first composition the slot holds Empty, so an action is always created then.
        val invalidated = changed || remembered === Composer.Companion.Empty
        val value = (if (invalidated) {
            val action = QuickPollVoteAction6(onVote, poll)
            composer.updateRememberedValue(action)
            action
        } else {
            remembered
        }) as Function1<String, Unit>
        sourceInformationMarkerEnd(composer)
        QuickPollCard(poll, value, composer, 0)
        // Closes the group opened above; the skip path leaves before that group starts.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
