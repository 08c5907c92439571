/*
 * Binds a poll to a two-argument vote callback, giving a one-argument function that passes the
 * poll id first, then the chosen option id.
 */
package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.features.quickpoll.QuickPoll

/** Action de vote mémorisée par sondage : transmet l'id du sondage avec l'option choisie. */
internal class QuickPollVoteAction6(
    private val onVote: (String, String) -> Unit,
    private val poll: QuickPoll,
) : (String) -> Unit {
    override fun invoke(optionId: String) = onVote(poll.id, optionId)
}
