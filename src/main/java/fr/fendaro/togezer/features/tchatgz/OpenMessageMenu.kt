/*
 * Callable click handler that stores its message in shared state, marking it as the context menu's
 * target.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

/** Ouvre le menu contextuel d'un message. */
class OpenMessageMenu(
    private val msg: TchatGZMessage,
    private val messageMenuForState: MutableState<TchatGZMessage?>
) : () -> Unit {
    override fun invoke() {
        messageMenuForState.value = msg
    }
}
