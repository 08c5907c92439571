package fr.fendaro.togezer.features.tchatgz

import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Vote sur une option de sondage (coroutine lancée dans le scope fourni). */
class VotePollOptionListener(
    private val scope: CoroutineScope,
    private val msg: TchatGZMessage
) : (String) -> Unit {
    /**
     * Returns at once. The vote runs in the given scope, is cancelled with it, and its failures go
     * to that scope.
     */
    override fun invoke(optionId: String) {
        scope.launch { votePollOption(msg, optionId) }
    }
}
