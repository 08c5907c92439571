/*
 * Forwards one tap's poll and option ids straight to the poll service.
 */
package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.features.quickpoll.QuickPollService

/** Call QuickPollService.vote on tap. */
suspend fun voteOnPoll(pollId: String, optionId: String) {
    QuickPollService.vote(pollId, optionId)
}
