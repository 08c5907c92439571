/*
 * Shows a direct-message thread inside an Android conversation bubble. The contact's uid, name and
 * initial arrive as intent extras. A Firestore snapshot listener keeps a Compose list in step with
 * the thread, filtering on the device every message in which the signed-in user is in the
 * audience. The reply button does not write anything; it opens `MainActivity` in a new task with
 * the conversation key so the user can answer in the full app.
 */
package fr.fendaro.togezer.bubble

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.MainActivity
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.push.TogezerFirebaseMessagingService
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.SurfaceVariant
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerTheme

/**
 * Bulle de conversation (Android 11+) ouverte depuis la notification d'un message direct :
 * le fil avec [EXTRA conversationId] (l'uid du pote), et un accès à l'app pour répondre.
 */
class BubbleChatActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings rather than null, so `Bulle` always receives
        // non-null values.
        val pote = intent.getStringExtra("conversationId").orEmpty()
        val nom = intent.getStringExtra("contactName").orEmpty()
        val initiale = intent.getStringExtra("contactInitial").orEmpty()
        setContent {
            TogezerTheme {
                Bulle(pote, nom, initiale) {
                    // `FLAG_ACTIVITY_NEW_TASK` starts the app in its own task rather than inside
                    // the bubble. The extra carries the key of `Dm(pote)` so the app can open that
                    // thread.
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(TogezerFirebaseMessagingService.EXTRA_OUVRIR_CONVERSATION, MessageContext.Dm(pote).uniqueKey))
                }
            }
        }
    }
}

@Composable
private fun Bulle(pote: String, nom: String, initiale: String, ouvrirApp: () -> Unit) {
    // With no signed-in user no listener is registered, and the list stays empty.
    val moi = FirebaseAuth.getInstance().currentUser?.uid
    val messages = remember { mutableStateListOf<BubbleMessage>() }
    // The effect is keyed on both uids: if either changes, the old listener is removed in
    // `onDispose` and a new one is registered.
    DisposableEffect(pote, moi) {
        val reg = moi?.let {
            // The query matches every message the user can see. Narrowing to this one conversation
            // happens in the mapping below, not on the server.
            FirebaseFirestore.getInstance().collection("tchatgzMessages").whereArrayContains("audienceUIDs", it)
                .addSnapshotListener { snap, _ ->
                    val fil = snap?.documents.orEmpty().mapNotNull { d ->
                        val contexte = d.get("contextRef") as? Map<*, *> ?: return@mapNotNull null
                        // Documents with no `contextRef` map or no `authorUID` are skipped.
                        val auteur = d.getString("authorUID") ?: return@mapNotNull null
                        val autre = contexte["otherUID"] as? String
                        // Un message direct est écrit du côté de son auteur : Dm(autre = destinataire).
                        val duFil = contexte["type"] == "dm" && d.get("deletedAt") == null &&
                            ((auteur == pote && autre == moi) || (auteur == moi && autre == pote))
                        // With me = A and pote = B, a message from B with `otherUID` A is kept, as
                        // is one from A with `otherUID` B. One from B to C is dropped, and so is
                        // any message with a `deletedAt` value.
                        if (!duFil) return@mapNotNull null
                        // The sender name falls back to the contact's name. A missing or
                        // non-Timestamp `sentAt` becomes 0, which sorts that message first.
                        BubbleMessage(
                            id = d.id,
                            text = d.getString("text").orEmpty(),
                            senderUID = auteur,
                            senderName = ((d.get("author") as? Map<*, *>)?.get("name") as? String) ?: nom,
                            timestamp = (d.get("sentAt") as? Timestamp)?.toDate()?.time ?: 0L,
                            isMine = auteur == moi,
                        )
                    }.sortedBy { it.timestamp }
                    // Every snapshot replaces the whole list rather than applying changes, so the
                    // list always equals the latest filtered and sorted result.
                    messages.clear()
                    messages.addAll(fil)
                }
        }
        onDispose { reg?.remove() }
    }
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(12.dp)) {
        Text("$initiale  $nom", color = OnBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keying rows by document id lets the list keep each row's state when the thread is
            // replaced.
            items(messages, key = { it.id }) { m ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (m.isMine) Arrangement.End else Arrangement.Start) {
                    Text(
                        m.text,
                        color = if (m.isMine) Color.Black else OnBackground,
                        modifier = Modifier.widthIn(max = 260.dp)
                            .background(if (m.isMine) TogezerMint else SurfaceVariant, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
        TextButton(onClick = ouvrirApp) { Text("Répondre dans Togezer", color = TogezerMint) }
    }
}
