/*
 * Shows an event's chat as a full-height column. Messages come from EventChatService.messagesFlow
 * for the event, and a field with a send button calls EventChatService.send. The flow and the
 * draft text are remembered per eventId, so switching to another event gives a fresh subscription
 * and an empty field. Each message is aligned and coloured by comparing its uid with the signed-in
 * user's uid. Test tags on the block, the field and the button let UI tests find them.
 */
package fr.fendaro.togezer.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceVariant
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch

/**
 * Bloc « chat » du détail d'un événement, ouvert en plein écran depuis son bouton : les derniers messages de `events/{id}/chat`
 * ([EventChatService.messagesFlow]) et un champ pour en envoyer ([EventChatService.send]).
 */
@Composable
fun EventChatBlock(eventId: String, onDismiss: () -> Unit) {
    // Read from FirebaseAuth on each recomposition rather than observed; messages are compared
    // with it to tell mine from others'.
    val moi = FirebaseAuth.getInstance().currentUser?.uid
    // The list is empty until the flow first emits.
    val messages by remember(eventId) { EventChatService.messagesFlow(eventId) }.collectAsState(emptyList())
    val texte = remember(eventId) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(horizontal = 20.dp, vertical = 8.dp).testTag("EventChat.bloc"),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("💬 " + stringResource(R.string.eventdetail_chat), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = Color.White) }
        }
        // All messages are composed at once in a scrolling Column, in the order the flow gives
        // them. The weight lets the list take whatever space is left above the input row.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) { messages.forEach { m ->
            val mien = m.uid == moi
            Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mien) Alignment.End else Alignment.Start) {
                // A sender name appears only on other people's messages, and only when it is not
                // blank.
                if (!mien && m.name.isNotBlank()) Text(m.name, color = OnSurfaceMuted, fontSize = 10.sp)
                Text(
                    m.text, color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.background(if (mien) TogezerMint.copy(alpha = 0.25f) else SurfaceVariant, RoundedCornerShape(12.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                texte.value, { texte.value = it },
                placeholder = { Text(stringResource(R.string.message_placeholder)) },
                modifier = Modifier.weight(1f).testTag("EventChat.champ"),
            )
            // The text is captured and the field cleared before the send is launched, so a second
            // tap has nothing to resend. Any exception thrown by send is caught and discarded by
            // runCatching.
            TextButton(
                onClick = {
                    val t = texte.value
                    texte.value = ""
                    scope.launch { runCatching { EventChatService.send(eventId, t) } }
                },
                enabled = texte.value.isNotBlank(),
                modifier = Modifier.testTag("EventChat.btn.envoyer"),
            ) { Text(stringResource(R.string.tchatgz_send), color = TogezerMint) }
        }
    }
}
