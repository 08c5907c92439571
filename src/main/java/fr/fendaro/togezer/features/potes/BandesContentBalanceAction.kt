/*
 * Click handler that closes the band menu and raises the balance flag; unlike most handlers here,
 * it records no band.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentBalanceAction(
    private val bandMenuOpenFor: MutableState<String?>,
    private val showBalance: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        bandMenuOpenFor.value = null
        showBalance.value = true
    }
}
