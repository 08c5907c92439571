package fr.fendaro.togezer.features.tchatgz

import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

/** Vote sur une option de sondage. */
suspend fun votePollOption(msg: TchatGZMessage, optionId: String) {
    // Only the message id and option id are passed to the store.
    TchatGZStore.voteOnPoll(msg.id, optionId)
}
