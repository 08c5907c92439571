/*
 * Fetches a conversation by id and puts the fresh copy into Compose state.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.tchatgz.ConversationGroupe
import fr.fendaro.togezer.data.tchatgz.ConversationsApi

/** Recharge la conversation et met à jour l'état. */
suspend fun loadConversation(
    c: ConversationGroupe,
    conversationState: MutableState<ConversationGroupe?>
) {
    // Only c.id is read; the rest of c is ignored.
    val groupe = ConversationsApi.lire(c.id)
    conversationState.value = groupe
}
