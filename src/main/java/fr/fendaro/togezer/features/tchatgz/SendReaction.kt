package fr.fendaro.togezer.features.tchatgz

import fr.fendaro.togezer.data.tchatgz.TchatGZStore

/** Ajoute ma réaction à un message. */
suspend fun sendReaction(msgId: String, emoji: String, myUID: String) {
    // The reaction is recorded under the given user id.
    TchatGZStore.addReaction(msgId, emoji, myUID)
}
