/*
 * Callable handler that stores its message in shared state as the reply target, replacing any
 * previous one.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

/** Prépare une réponse à un message. */
class ReplyToMessage(
    private val msg: TchatGZMessage,
    private val replyingToState: MutableState<TchatGZMessage?>
) : () -> Unit {
    override fun invoke() {
        replyingToState.value = msg
    }
}
