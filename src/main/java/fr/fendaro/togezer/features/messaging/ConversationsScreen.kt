/*
 * Runs direct and group messaging in a full-width dialog that shows one of three views: the
 * conversation list, one open thread, or the form for starting a conversation. Two remembered
 * states choose the view, and an open conversation takes priority over the new-conversation form.
 * Tapping a row or creating a conversation sets the open conversation, and each view's back action
 * clears its state to return to the list. Lists and threads come from MessagingService flows that
 * are collected only while their view is shown.
 */
package fr.fendaro.togezer.features.messaging

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Les conversations directes et de groupe de [MessagingService] : la liste, le fil d'une conversation et
 * l'envoi ; une nouvelle conversation avec un pote (directe) ou plusieurs (groupe, avec un titre).
 */
@Composable
fun ConversationsScreen(potes: List<ContactSummary>, onDismiss: () -> Unit) {
    // The signed-in uid is passed to every view so that names and initials are worked out relative
    // to the current user.
    val moi = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    val ouverte = remember { mutableStateOf<Conversation?>(null) }
    val nouvelle = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp).testTag("Conversations.ecran")) {
            val conversation = ouverte.value
            when {
                conversation != null -> FilDeConversation(conversation, moi) { ouverte.value = null }
                // After a successful creation the form closes and the new conversation opens at
                // once, so the user lands in its thread rather than in the list.
                nouvelle.value -> NouvelleConversation(potes, { nouvelle.value = false }) { nouvelle.value = false; ouverte.value = it }
                else -> {
                    // The flow is remembered so that recomposition keeps one collection instead of
                    // creating a new one. The list starts empty until the first emission arrives.
                    val conversations by remember { MessagingService.conversationsFlow() }.collectAsState(emptyList())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("💬 Conversations", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        TextButton(onClick = onDismiss) { Text(stringResource(R.string.back)) }
                    }
                    TextButton(onClick = { nouvelle.value = true }, modifier = Modifier.testTag("Conversations.btn.nouvelle")) {
                        Text(stringResource(R.string.fil_composeur_ouvrir), color = TogezerMint)
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        // Rows are keyed by conversation id so each row keeps its identity when
                        // the order changes. LazyColumn rejects duplicate keys, so ids must be
                        // unique within the list.
                        items(conversations, key = { it.id }) { c ->
                            Row(
                                Modifier.fillMaxWidth().clickable { ouverte.value = c }.padding(8.dp).testTag("Conversations.${c.id}"),
                                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(Modifier.size(36.dp).background(TogezerViolet.copy(alpha = 0.2f), CircleShape), contentAlignment = Alignment.Center) {
                                    // A conversation's emoji comes first; without one, the badge
                                    // shows the other participant's initial relative to the
                                    // current user.
                                    Text(c.emoji ?: c.otherInitial(moi), color = TogezerViolet, fontWeight = FontWeight.Bold)
                                }
                                Column(Modifier.weight(1f)) {
                                    Text(c.displayName(moi), color = Color.White)
                                    Text(c.lastMessage, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1)
                                }
                                Text(MessagingService.formatTime(c.lastMessageAt), color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Le fil d'une conversation, ses messages dans DirectMessageItem, et le champ d'envoi
@Composable
private fun ColumnScope.FilDeConversation(conversation: Conversation, moi: String, onRetour: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed by conversation id, so the draft starts empty again whenever a different conversation
    // is shown.
    val texte = remember(conversation.id) { mutableStateOf("") }
    // Also keyed by id: switching conversations swaps the message flow, and the list is empty
    // until the new flow emits.
    val messages by remember(conversation.id) { MessagingService.messagesFlow(conversation.id) }.collectAsState(emptyList())
    // Uses a 24-hour clock, so a message sent at 2:05 pm reads 14:05.
    val heure = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onRetour) { Text(stringResource(R.string.back)) }
        Text(conversation.displayName(moi), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    // DirectMessageItem is built from the whole list and is then called with each row's scope and
    // index below.
    val item = DirectMessageItem(messages, moi, heure)
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are identified only by their position, with no key.
        items(messages.size) { i -> item(this, i) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            texte.value, { texte.value = it }, placeholder = { Text(stringResource(R.string.message_placeholder)) },
            modifier = Modifier.weight(1f).testTag("Conversations.champ"),
        )
        // The draft is read and cleared before the send starts, so the field empties at once.
        // sendMessage failures are caught by runCatching and nothing is shown to the user. The
        // button is enabled for any non-blank text, and the text is sent without trimming.
        TextButton(
            onClick = {
                val t = texte.value
                texte.value = ""
                scope.launch { runCatching { MessagingService.sendMessage(conversation.id, t) } }
            },
            enabled = texte.value.isNotBlank(), modifier = Modifier.testTag("Conversations.btn.envoyer"),
        ) { Text(stringResource(R.string.send), color = TogezerMint) }
    }
}

// Un pote choisi ouvre (ou retrouve) la conversation directe ; plusieurs font un groupe au titre donné
@Composable
private fun ColumnScope.NouvelleConversation(potes: List<ContactSummary>, onRetour: () -> Unit, onOuverte: (Conversation) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the selected friends in tap order; membership checks use ContactSummary equality.
    val choisis = remember { mutableStateOf(listOf<ContactSummary>()) }
    val titre = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onRetour) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.fil_composeur_ouvrir), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        items(potes) { p ->
            RecipientRow(MessageRecipient.Contact(p), p in choisis.value, "") {
                // Tapping toggles the friend: an unselected friend is appended and a selected one
                // is removed.
                choisis.value = if (p in choisis.value) choisis.value - p else choisis.value + p
            }
        }
    }
    // The group name field appears only when two or more friends are selected. It is optional,
    // because the Create button checks only that someone is chosen.
    if (choisis.value.size > 1) OutlinedTextField(
        titre.value, { titre.value = it }, singleLine = true, placeholder = { Text("Nom du groupe") },
        modifier = Modifier.fillMaxWidth().testTag("Conversations.titre"),
    )
    TextButton(
        onClick = {
            val avec = choisis.value
            scope.launch {
                // The selection is captured at click time, before the coroutine runs. One friend
                // starts a direct conversation with that friend's id and name. Two or more start a
                // group with the trimmed title; for example, three friends and "  Ski " create the
                // group "Ski" with three ids. In both cases a local Conversation carrying the
                // returned id is built so it can open right away.
                runCatching {
                    if (avec.size == 1) {
                        val id = MessagingService.createConversation(avec[0].id, avec[0].fullName)
                        Conversation(id, participantNames = mapOf(avec[0].id to avec[0].fullName))
                    } else {
                        val noms = avec.associate { it.id to it.fullName }
                        val id = MessagingService.createGroupConversation(titre.value.trim(), avec.map { it.id }, noms)
                        Conversation(id, type = "group", participantNames = noms, title = titre.value.trim())
                    }
                }.onSuccess(onOuverte).onFailure { Toast.makeText(ctx, "Conversation non créée", Toast.LENGTH_LONG).show() }
            }
        },
        enabled = choisis.value.isNotEmpty(), modifier = Modifier.testTag("Conversations.btn.creer"),
    ) { Text("Créer", color = TogezerMint) }
}
