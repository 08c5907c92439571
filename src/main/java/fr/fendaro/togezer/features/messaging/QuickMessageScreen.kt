/*
 * Shows a dialog where the user picks one contact or band and sends a short text to it. The
 * incoming destinations are split into contact and band summaries, listed together, and the chosen
 * row is kept as a MessageRecipient. On confirm, a band is handed to sendDirectMessage along with
 * the text and sending-flag state holders. A contact is turned back into a QuickMessageDest and
 * written by sendQuickMessage into that person's Firestore inbox. A toast reports the outcome, and
 * the dialog closes only when the send succeeds.
 */
package fr.fendaro.togezer.features.messaging

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerMint

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Colour of the send button's label.
 */
private val AccentViolet = TogezerMint

// ── Envoi du message ──────────────────────────────────────────────────
private suspend fun sendQuickMessage(dest: QuickMessageDest, text: String) {
    val db   = FirebaseFirestore.getInstance()
    // With nobody signed in, the function returns without writing and without throwing, so the
    // caller's runCatching counts it as a success.
    val uid  = FirebaseAuth.getInstance().currentUser?.uid ?: return
    // The fallback name is used both as fromName and as the inbox entry's title when the account
    // has no display name.
    var name = FirebaseAuth.getInstance().currentUser?.displayName ?: "Un ami"


    when (dest) {
        is QuickMessageDest.Contact -> {
            // Contact messages go to the recipient's inbox, users/{uid}/inbox, the one the Potes
            // tab reads, and start unread.
            db.collection("users")
                .document(dest.uid)
                .collection("inbox")
                .add(
                    mapOf(
                        "fromUID"   to uid,
                        "fromName"  to name,
                        "type"      to "general",
                        "title"     to name,
                        "body"      to text,
                        "emoji"     to "⚡",
                        "urgent"    to true,
                        "read"      to false,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
        }
        is QuickMessageDest.Band -> {
            // Not reached from QuickMessageScreen: a band's message goes through sendDirectMessage
            // into the band's TchatGZ conversation. broadcastMessages has no reader in the app.
            db.collection("broadcastMessages")
                .add(
                    mapOf(
                        "fromUID"   to uid,
                        "fromName"  to name,
                        "bandId"  to dest.groupId,
                        "content"   to text,
                        "urgent"    to true,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                ).await()
        }
    }
}

/**
 * Message rapide : choisir un pote ou une bande parmi [destinations], écrire, envoyer.
 */
@Composable
fun QuickMessageScreen(destinations: List<QuickMessageDest>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val choisi = remember { mutableStateOf<MessageRecipient?>(null) }
    val texte = remember { mutableStateOf("") }
    val envoi = remember { mutableStateOf(false) }
    // Both lists are rebuilt on every recomposition from destinations. uid and name land in the
    // summary's id and fullName, which the send path reads back to rebuild the QuickMessageDest.
    val contacts = destinations.filterIsInstance<QuickMessageDest.Contact>().map { ContactSummary(it.uid, it.name) }
    val bandes = destinations.filterIsInstance<QuickMessageDest.Band>().map { BandSummary(it.groupId, it.name, memberCount = it.memberCount) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("⚡ Message rapide") },
        text = {
            Column {
                // Capping the height at 240 dp keeps a long list scrolling inside the dialog, so
                // the text field below stays visible. Contacts are listed before bands.
                LazyColumn(Modifier.heightIn(max = 240.dp).testTag("QuickMessage.destinations")) {
                    // Both item builders get the current selection and share one setter, so
                    // picking a row in either list replaces any earlier pick.
                    contactItems(contacts, choisi.value) { choisi.value = it }
                    bandItems(bandes, choisi.value) { choisi.value = it }
                }
                OutlinedTextField(
                    texte.value, { texte.value = it },
                    placeholder = { Text(stringResource(R.string.message_placeholder)) },
                    modifier = Modifier.fillMaxWidth().testTag("QuickMessage.champ"),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val dest = choisi.value ?: return@TextButton
                    val t = texte.value.trim()
                    // Une bande reçoit le message dans sa conversation TchatGZ, le chemin que lit son fil.
                    if (dest is MessageRecipient.Band) {
                        // Setting envoi before launching turns off the send button through its
                        // enabled condition, which blocks a second tap while the band send runs.
                        envoi.value = true
                        // The texte and envoi holders are passed themselves, not their values, so
                        // the band send can read and change the dialog's state.
                        scope.launch { sendDirectMessage(dest, ctx, "Message envoyé", "Message non envoyé", onDismiss, texte, envoi) }
                        return@TextButton
                    }
                    val contact = (dest as MessageRecipient.Contact).summary
                    scope.launch {
                        // The trimmed text is what gets sent, so "  salut " goes out as "salut".
                        // runCatching turns any Firestore or await failure into ok = false instead
                        // of letting it escape the coroutine.
                        val ok = runCatching { sendQuickMessage(QuickMessageDest.Contact(contact.id, contact.fullName), t) }.isSuccess
                        Toast.makeText(ctx, if (ok) "Message envoyé" else "Message non envoyé", Toast.LENGTH_SHORT).show()
                        // On failure the dialog stays open with the typed text kept, so the user
                        // can try again.
                        if (ok) onDismiss()
                    }
                },
                enabled = choisi.value != null && texte.value.isNotBlank() && !envoi.value,
                modifier = Modifier.testTag("QuickMessage.btn.envoyer"),
            ) { Text(stringResource(R.string.tchatgz_send), color = AccentViolet) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
