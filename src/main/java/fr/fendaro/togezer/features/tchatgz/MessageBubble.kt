/*
 * Draws one chat message as a bubble and provides a tap action that scrolls back to a quoted
 * message. MessageBubble reads the message and the current uid and reports gestures through its
 * callbacks. The exceptions are poll votes, which go through a VotePollOptionListener, and voice
 * memos, which are played by a VoicePlayer the bubble holds. ScrollToMessage is a () -> Unit that
 * can serve as onScrollToMessage. It uses a message's index in its list as the item index in
 * listState, so the two must line up.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.data.tchatgz.DestinationsTransfert
import fr.fendaro.togezer.model.tchatgz.MediaAttachment
import fr.fendaro.togezer.model.tchatgz.MentionTransfert
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import fr.fendaro.togezer.ui.theme.SurfaceVariant
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Une bulle du fil : étiquette de sa conversation (vue générale), auteur, citation de la réponse,
 * texte, pièces jointes, sondage et réactions. Appui long : le menu du message ; double appui :
 * répondre ; en mode sélection, un appui (ou la case) bascule la sélection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    msg: TchatGZMessage,
    myUID: String,
    allMessages: List<TchatGZMessage>,
    isEnglish: Boolean,
    mineConversation: Boolean,
    onOpenConversation: () -> Unit,
    isGeneralView: Boolean,
    unreadCount: Int,
    moderationMode: Boolean,
    copySelected: Boolean,
    onToggleSelection: () -> Unit,
    onOpenMenu: () -> Unit,
    onReply: () -> Unit,
    onScrollToMessage: () -> Unit,
) {
    // A message with no authorUID, such as a system one, never counts as mine.
    val mine = msg.authorUID != null && msg.authorUID == myUID
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("TchatGZ.message.${msg.id}"),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The all-conversations view tags each bubble with its conversation as this user sees it,
        // plus a shortcut into that conversation.
        if (isGeneralView) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EtiquetteConversation(DestinationsTransfert.conversationVuePar(msg, myUID), unreadCount)
                CibleMessage(actif = mineConversation, onSuivre = onOpenConversation)
            }
        }
        // Other people's messages get an author line: a fixed TGZ AI label for the assistant,
        // nothing for system messages, and the author's name otherwise.
        if (!mine) {
            when {
                msg.isTGZAI -> Text("TGZ AI", color = TogezerMint, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                msg.isSystem -> Unit
                else -> NomAuteur(msg.authorUID)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // In moderation mode a checkbox sits beside the bubble, and both the checkbox and a
            // plain tap on the bubble call onToggleSelection.
            if (moderationMode) {
                Checkbox(
                    checked = copySelected,
                    onCheckedChange = { onToggleSelection() },
                    modifier = Modifier.testTag("TchatGZ.selection.${msg.id}"),
                )
            }
            // The bubble is at most 280 dp wide and is mint for my messages. Outside moderation
            // mode a single tap does nothing, a long press opens the menu and a double tap
            // replies.
            Column(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .background(if (mine) TogezerMint else SurfaceVariant, RoundedCornerShape(14.dp))
                    .combinedClickable(
                        onClick = { if (moderationMode) onToggleSelection() },
                        onLongClick = onOpenMenu,
                        onDoubleClick = onReply,
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("TchatGZ.bulle.${msg.id}"),
            ) {
                // The text colour follows the background: dark on my mint bubble, white on
                // everyone else's.
                val couleur = if (mine) TogezerNight else Color.White
                // Citation du message auquel celui-ci répond ; un appui y ramène.
                msg.replyToMessageId?.let { id ->
                    val cite = allMessages.firstOrNull { it.id == id }
                    // The quote shows the replied-to text on one line. It falls back to a generic
                    // label when that message is not in allMessages or has been deleted, and a tap
                    // calls onScrollToMessage.
                    Text(
                        text = "↩ " + (cite?.text?.takeIf { !cite.isDeleted }
                            ?: if (isEnglish) "Original message" else "Message d'origine"),
                        color = couleur.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        modifier = Modifier.clickable(onClick = onScrollToMessage).testTag("TchatGZ.citation.${msg.id}"),
                    )
                }
                // Any transfer marker other than AUCUNE labels the message as forwarded.
                if (msg.mentionTransfert != MentionTransfert.AUCUNE) {
                    Text(if (isEnglish) "Forwarded" else "Transféré", color = couleur.copy(alpha = 0.6f), fontSize = 10.sp, fontStyle = FontStyle.Italic)
                }
                when {
                    // Deleted takes priority over text, and a message with neither shows no text
                    // line.
                    msg.isDeleted -> Text(
                        if (isEnglish) "Message deleted" else "Message supprimé",
                        color = couleur.copy(alpha = 0.5f), fontStyle = FontStyle.Italic, fontSize = 14.sp,
                    )
                    msg.hasText -> Text(msg.text.orEmpty(), color = couleur, fontSize = 14.sp)
                }
                // Attachments, like the poll and the edited mark, are hidden once the message is
                // deleted.
                if (!msg.isDeleted) msg.mediaAttachments.forEach { m ->
                    // Une photo se montre dans la bulle, comme au fil des coups de cœur.
                    if (m is MediaAttachment.Photo) {
                        // Photos are cropped to fill a strip 180 dp high.
                        AsyncImage(m.url, "Photo", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)))
                    } else {
                        // Each non-photo attachment keeps its own VoicePlayer across
                        // recompositions. PlayerDisposable is the dispose step that runs when the
                        // attachment leaves the composition.
                        val lecteur = remember { VoicePlayer() }
                        DisposableEffect(lecteur) { PlayerDisposable(lecteur) }
                        // Voice length is truncated to whole seconds, so 12.8 shows as 12 s. Any
                        // other attachment kind shows a bare clip icon.
                        Text(
                            when (m) {
                                is MediaAttachment.Video -> "🎬 " + (if (isEnglish) "Video" else "Vidéo")
                                is MediaAttachment.Voice -> "🎤 " + (if (isEnglish) "Voice memo" else "Mémo vocal") + " · ${m.duration.toInt()} s"
                                else -> "📎"
                            },
                            color = couleur, fontSize = 13.sp,
                            // Un mémo vocal se joue d'un appui.
                            modifier = if (m is MediaAttachment.Voice) Modifier.clickable { lecteur.play(m.url) } else Modifier,
                        )
                    }
                }
                // The vote listener is remembered per scope and message, so a new message object
                // gets a new listener.
                msg.pollData?.takeIf { !msg.isDeleted }?.let { poll ->
                    val voter = remember(scope, msg) { VotePollOptionListener(scope, msg) }
                    Text(poll.question, color = couleur, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    poll.options.forEach { o ->
                        val choisie = o.id in poll.userVotes(myUID)
                        // A filled dot marks the options this user voted for, and the number after
                        // the option comes from votesForOption. A tap passes the option id to
                        // voter.
                        Text(
                            text = (if (choisie) "● " else "○ ") + o.text + " · " + poll.votesForOption(o.id),
                            color = couleur,
                            fontSize = 13.sp,
                            modifier = Modifier.clickable { voter(o.id) }.padding(vertical = 2.dp).testTag("TchatGZ.sondage.${msg.id}.${o.id}"),
                        )
                    }
                }
                if (msg.editedAt != null && !msg.isDeleted) {
                    Text(if (isEnglish) "edited" else "modifié", color = couleur.copy(alpha = 0.5f), fontSize = 9.sp)
                }
            }
        }
        if (msg.hasReactions) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                // There is one chip per emoji with its count of uids, and the chip is tinted when
                // this user is among them.
                msg.reactionsByEmoji.forEach { (emoji, uids) ->
                    Text(
                        "$emoji ${uids.size}",
                        fontSize = 11.sp,
                        color = Color.White,
                        modifier = Modifier
                            .background(
                                if (myUID in uids) TogezerMint.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.08f),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
            }
        }
    }
}

/** Ramène la liste sur le message auquel [msg] répond, s'il est dans la liste affichée. */
class ScrollToMessage(
    private val coroutineScope: CoroutineScope,
    private val msg: TchatGZMessage,
    private val messages: List<TchatGZMessage>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // Searches the list given at construction, not the current one.
        val index = messages.indexOfFirst { it.id == msg.replyToMessageId }
        // A quoted message that is not in the list gives -1, and the tap then does nothing.
        if (index < 0) return
        // The animated scroll is a suspend call, so it runs in coroutineScope. For example, with
        // ids [a, b, c] and a reply to c, the list scrolls to item 2.
        coroutineScope.launch { listState.animateScrollToItem(index) }
    }
}
