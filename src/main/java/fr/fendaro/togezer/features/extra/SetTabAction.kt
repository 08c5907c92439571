/*
 * This click handler switches the shared tab state to the tab it was built with.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState

internal class SetTabAction(
    private val t: NTEditTab,
    private val tab: MutableState<NTEditTab>,
) : Function0<Unit> {
    override fun invoke() {
        this@SetTabAction.tab.value = t
    }
}
