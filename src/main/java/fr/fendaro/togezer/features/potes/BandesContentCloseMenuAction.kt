/*
 * Setting the shared menu owner id to null leaves no band's menu open.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentCloseMenuAction(
    private val bandMenuOpenFor: MutableState<String?>,
) : () -> Unit {

    override operator fun invoke() {
        bandMenuOpenFor.value = null
    }
}
