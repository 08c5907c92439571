/*
 * A three-step wizard in a full-width dialog sends one message to either an address-book contact
 * or a band. The step state moves from recipient search to composing to preview. Choosing a
 * recipient jumps straight to composing, and the back buttons step back without clearing the
 * draft. Contacts receive the text through an SMS or e-mail app. Bands receive it in their
 * conversation, together with an optional photo and voice note. Remembered states and a remembered
 * VoiceRecorder keep the draft across steps until the dialog leaves composition.
 */
package fr.fendaro.togezer.features.messaging

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.tchatgz.VoiceRecorder
import fr.fendaro.togezer.features.tchatgz.VoiceSession
import fr.fendaro.togezer.features.tchatgz.sendPhotoMessage
import fr.fendaro.togezer.features.tchatgz.sendVoiceMemo
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint

import kotlinx.coroutines.launch

/**
 * S gathers the fixed composable pieces used below: placeholders, the search icon, section headers
 * and button labels.
 */
private val S = `ComposableSingletons$MessageComposerWizardKt`

// L'appli de SMS ou d'e-mail ouverte sur le contact, le texte déjà écrit ; null sans numéro ou sans adresse
private fun intentDEnvoi(methode: SendMethod, contact: ContactSummary, texte: String): Intent? = when (methode) {
    // The smsto URI addresses the phone number, and the text travels in the sms_body extra.
    SendMethod.Sms -> contact.primaryPhone?.let { Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", it, null)).putExtra("sms_body", texte) }
    // The mailto URI addresses the e-mail, and the text goes in EXTRA_TEXT; no subject is set.
    SendMethod.Email -> contact.primaryEmail?.let { Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", it, null)).putExtra(Intent.EXTRA_TEXT, texte) }
}

/**
 * Composer en trois étapes : le destinataire (un contact du carnet ou une bande), le message, puis
 * l'aperçu et l'envoi par SMS, e-mail ou dans la conversation de la bande.
 */
@Composable
fun MessageComposerWizard(contacts: List<ContactSummary>, bandes: List<BandSummary>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val etape = remember { mutableStateOf(ComposerStep.RecipientPicker) }
    val recherche = remember { mutableStateOf("") }
    val choisi = remember { mutableStateOf<MessageRecipient?>(null) }
    val texte = remember { mutableStateOf("") }
    // Set when a band send starts and handed to sendDirectMessage; while it is true the
    // conversation button is disabled.
    val envoi = remember { mutableStateOf(false) }
    val photo = remember { mutableStateOf<Uri?>(null) }
    val vocal = remember { mutableStateOf<VoiceSession?>(null) }
    // True between a successful recorder.start() and the next Vocal tap, which stops the recorder
    // and keeps the resulting session.
    val enregistre = remember { mutableStateOf(false) }
    val recorder = remember { VoiceRecorder(ctx) }
    // recorder.cancel() is called when the dialog leaves composition, including in the middle of a
    // recording.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }
    // A cancelled picker returns null, which leaves any earlier photo in place.
    val choixPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { photo.value = it } }
    // The result is ignored, so once permission is granted the user taps Vocal again to start
    // recording.
    val micro = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp).testTag("Composer.ecran")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${etape.value.number}/3 · ${etape.value.label}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
            when (etape.value) {
                ComposerStep.RecipientPicker -> {
                    OutlinedTextField(
                        recherche.value, { recherche.value = it }, singleLine = true,
                        placeholder = S.rechercherPlaceholder, leadingIcon = S.searchIcon,
                        modifier = Modifier.fillMaxWidth().testTag("Composer.recherche"),
                    )
                    // The trimmed query filters bands by name and contacts by full name, ignoring
                    // case. A blank query keeps every entry.
                    val q = recherche.value.trim()
                    val b = bandes.filter { it.name.contains(q, ignoreCase = true) }
                    val c = contacts.filter { it.fullName.contains(q, ignoreCase = true) }
                    // Picking a recipient stores it and moves straight to composing. The current
                    // pick is also passed to the item builders below.
                    val aller: (MessageRecipient) -> Unit = { choisi.value = it; etape.value = ComposerStep.Compose }
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        if (b.isNotEmpty()) {
                            item(content = S.bandesHeader)
                            bandItems(b, choisi.value, aller)
                            item(content = S.sectionSpacer)
                        }
                        if (c.isNotEmpty()) {
                            item(content = S.contactsHeader)
                            contactItems(c, choisi.value, aller)
                        }
                        // The no-result label appears only when both filtered lists are empty.
                        if (b.isEmpty() && c.isEmpty()) item(content = S.aucunResultatLabel)
                    }
                }
                ComposerStep.Compose -> {
                    OutlinedTextField(
                        texte.value, { texte.value = it }, placeholder = S.ecrisTonMessagePlaceholder,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("Composer.champ"),
                    )
                    // Photo et note vocale partent dans la conversation de la bande, qui les montre et les lit ;
                    // un SMS ou un e-mail n'emporte que le texte.
                    if (choisi.value is MessageRecipient.Band) Row {
                        OutlinedButton(onClick = { choixPhoto.launch("image/*") }, modifier = Modifier.padding(end = 8.dp), content = S.photoLabel)
                        OutlinedButton(onClick = {
                            when {
                                // One button toggles recording. While recording, stop() returns
                                // the session that is kept for sending. Otherwise, recording
                                // starts only if RECORD_AUDIO is already granted, and its Boolean
                                // result records whether it is running. Without the permission,
                                // the permission is requested instead.
                                enregistre.value -> { vocal.value = recorder.stop(); enregistre.value = false }
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                                    enregistre.value = recorder.start()
                                else -> micro.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }, content = S.vocalLabel)
                    }
                    if (enregistre.value) Text("● Enregistrement… touche Vocal pour arrêter", color = Color.White, fontSize = 12.sp)
                    Row {
                        TextButton(onClick = { etape.value = ComposerStep.RecipientPicker }) { Text("Retour") }
                        TextButton(
                            onClick = { etape.value = ComposerStep.Preview }, enabled = texte.value.isNotBlank() && !enregistre.value,
                            modifier = Modifier.testTag("Composer.btn.suivant"),
                        ) { Text("Suivant", color = TogezerMint) }
                    }
                }
                ComposerStep.Preview -> {
                    // return@Column stops drawing the rest of this step when no recipient is set.
                    val dest = choisi.value ?: return@Column
                    val moi = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
                    Text("À : ${dest.displayName}", color = Color.White)
                    // The preview reuses the message body with blank ids and flags the photo and
                    // voice note according to whether each is attached.
                    MessageBody(DirectMessage("", moi, "", texte.value.trim(), hasPhoto = photo.value != null, hasVoiceNote = vocal.value != null))
                    when (dest) {
                        is MessageRecipient.Band -> TextButton(
                            onClick = {
                                envoi.value = true
                                scope.launch {
                                    // Attachments go first: the photo, then the voice note, each
                                    // to the band's context, sharing one new state holder that is
                                    // not read here. Both are then cleared. sendDirectMessage
                                    // receives the draft and sending states, the success and
                                    // failure texts, and onDismiss.
                                    val cible = MessageContext.Band(dest.summary.id)
                                    val sansReponse = mutableStateOf<TchatGZMessage?>(null)
                                    photo.value?.let { sendPhotoMessage(ctx, it, moi, cible, sansReponse) }
                                    vocal.value?.let { sendVoiceMemo(it, moi, cible, sansReponse) }
                                    photo.value = null; vocal.value = null
                                    sendDirectMessage(dest, ctx, "Message envoyé", "Message non envoyé", onDismiss, texte, envoi)
                                }
                            },
                            enabled = !envoi.value, modifier = Modifier.testTag("Composer.btn.conversation"),
                        ) { Text("Envoyer dans la conversation", color = TogezerMint) }
                        is MessageRecipient.Contact -> SendMethod.entries.forEach { m ->
                            val intent = intentDEnvoi(m, dest.summary, texte.value.trim())
                            // Each SendMethod gets its own button, built from the trimmed text on
                            // every recomposition; for example, a contact with an e-mail but no
                            // phone gets only the e-mail button enabled. A click starts the app
                            // and closes the wizard. If no app handles the intent, the caught
                            // ActivityNotFoundException shows a toast and the dialog stays open.
                            TextButton(
                                onClick = {
                                    try { ctx.startActivity(intent); onDismiss() }
                                    catch (e: ActivityNotFoundException) { Toast.makeText(ctx, "Message non envoyé", Toast.LENGTH_LONG).show() }
                                },
                                enabled = intent != null, modifier = Modifier.testTag("Composer.btn.${m.name}"),
                            ) { Text("Envoyer par ${m.label}", color = TogezerMint) }
                        }
                    }
                    // Going back to composing keeps the text, the photo and the voice note.
                    TextButton(onClick = { etape.value = ComposerStep.Compose }) { Text("Retour") }
                }
            }
        }
    }
}
