/*
 * This semantics block sets only the tab's label as content description, so the emoji in the
 * visible text is not read aloud.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class TabDescription(
    private val t: NTEditTab,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        val clearAndSetSemantics = p1
        clearAndSetSemantics.contentDescription = t.label.toString()
    }
}
