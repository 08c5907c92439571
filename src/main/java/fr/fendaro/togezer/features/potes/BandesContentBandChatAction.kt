/*
 * Click handler that stores this band's id for the chat and sets the chat flag; it leaves the band
 * menu state untouched.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentBandChatAction(
    private val bande: BandeUI,
    private val bandChatId: MutableState<String?>,
    private val showBandChat: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        bandChatId.value = bande.id
        showBandChat.value = true
    }
}
