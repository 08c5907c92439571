/*
 * A day vote packed as a plain () -> Unit so it can serve as a click handler.
 */
package fr.fendaro.togezer.features.games

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Vote de jour contre le joueur cible. */
class GamePlayVoteAction internal constructor(
    private val scope: CoroutineScope,
    private val sid: String,
    private val targetUid: String,
) : () -> Unit {
    override fun invoke() {
        // Each call launches its own coroutine, so repeated taps send repeated votes.
        scope.launch { GameManager.voteDayTarget(sid, targetUid) }
    }
}
