/*
 * Callback that stores one wallet as the current selection when invoked.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState

internal class SelectWalletAction(
    private val wallet: PayWallet,
    private val selectedWallet: MutableState<PayWallet?>,
) : () -> Unit {
    override fun invoke() {
        selectedWallet.value = wallet
    }
}
