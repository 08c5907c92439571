/*
 * Builds one row of the chat list: for the message at the given index, which must be within
 * messages, it derives display flags from the filter, target conversation, unread map, moderation
 * mode and copy selection. It then passes those flags and remembered action objects to
 * MessageBubble. The state holders are only read here; the actions receive them to write back.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import fr.fendaro.togezer.data.tchatgz.DestinationsTransfert
import fr.fendaro.togezer.data.tchatgz.FiltreFil
import fr.fendaro.togezer.data.tchatgz.FiltreFilRegles
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

import kotlinx.coroutines.CoroutineScope

class MessageItemContent(
    private val messages: List<TchatGZMessage>,
    private val myUID: String,
    private val allMessages: List<TchatGZMessage>,
    private val isEnglish: Boolean,
    private val filtre: MutableState<FiltreFil>,
    private val conversationCible: MessageContext?,
    private val nonLusParDestinataire: Map<String, Int>,
    private val coroutineScope: CoroutineScope,
    private val moderationMode: MutableState<Boolean>,
    private val selectedCopy: MutableState<Set<String>>,
    private val menuMessage: MutableState<TchatGZMessage?>,
    private val replyingTo: MutableState<TchatGZMessage?>,
    private val listState: LazyListState,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // On obtient le msg indexé par la liste
        val msg = messages[index]

        // La bulle appartient-elle a la conversation designee par le filtre actif ?
        val vue = FiltreFilRegles.destinataire(filtre.value)
        // True when this message's conversation, seen from myUID, has the same uniqueKey as the
        // filter's destination; with no destination the left side is null.
        val demandeur = vue?.uniqueKey ==
            DestinationsTransfert.conversationVuePar(msg, myUID).uniqueKey
        // Keyed on the state holder rather than its value, so a filter change does not rebuild the
        // action; only another holder or message does.
        val choisir = remember(filtre, msg) {
            FollowFilterAction(
                msg = msg,
                myUID = myUID,
                filtreState = filtre
            )
        }
        // No target conversation means the general view; the unread lookup below gives 0 for a
        // conversation absent from the map.
        val conversationCibleTrouvee = conversationCible != null
        // Retrouve le compteur non-lu pour cette conversation.
        val valeurNonLu = nonLusParDestinataire[
            DestinationsTransfert.conversationVuePar(msg, myUID).uniqueKey
        ] ?: 0

        val moderationActive = moderationMode.value
        // Reading .value here makes this row recompose when the selection changes; e.g. with
        // selection {a, b}, the message with id b shows as selected.
        val copieSelectionnee = selectedCopy.value.contains(msg.id)
        // Keyed only on msg, so these actions keep the state holders captured with that message.
        val basculerSelection = remember(msg) {
            ToggleCopySelection(
                msg = msg,
                copieSelectionState = selectedCopy
            )
        }
        val ouvrirMenu = remember(msg) {
            OpenMessageMenu(
                msg = msg,
                messageMenuForState = menuMessage
            )
        }
        val repondreA = remember(msg) {
            ReplyToMessage(
                msg = msg,
                replyingToState = replyingTo
            )
        }
        // The action is rebuilt when the scope, the message or the shown list changes, so it never
        // keeps a stale scope or index.
        val sauterVers = remember(coroutineScope, msg, messages) {
            // listState is not a key, so a new list state reaches the action only when one of the
            // keys changes.
            ScrollToMessage(
                coroutineScope = coroutineScope,
                msg = msg,
                messages = messages,
                listState = listState
            )
        }

        MessageBubble(
            msg = msg,
            myUID = myUID,
            allMessages = allMessages,
            isEnglish = isEnglish,
            mineConversation = demandeur,
            onOpenConversation = choisir,
            isGeneralView = !conversationCibleTrouvee,
            unreadCount = valeurNonLu,
            moderationMode = moderationActive,
            copySelected = copieSelectionnee,
            onToggleSelection = basculerSelection,
            onOpenMenu = ouvrirMenu,
            onReply = repondreA,
            onScrollToMessage = sauterVers
        )
    }
}
