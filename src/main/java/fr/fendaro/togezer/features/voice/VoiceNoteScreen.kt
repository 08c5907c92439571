/*
 * Records a voice note from the microphone, plays it back and uploads it. One AudioRecorderManager
 * is kept for the life of the screen and released when the screen leaves composition. A single
 * button toggles recording and asks for the RECORD_AUDIO permission first when it is missing.
 * Stopping stores a VoiceNote in note, which reveals the play and send buttons. A successful
 * upload writes the download URL into note, which disables further sending. message is one status
 * line shared by permission, microphone and upload results.
 */
package fr.fendaro.togezer.features.voice

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch

/**
 * Note vocale : enregistrer au micro, réécouter, puis envoyer (Firebase Storage
 * `voiceNotes/{uid}/…`). Ouvert par le lien togezer://voice.
 */
@Composable
fun VoiceNoteScreen(onDismiss: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recorder = remember { AudioRecorderManager(context) }
    // Releasing on dispose frees the recorder even if the user leaves while it is still recording.
    DisposableEffect(recorder) { onDispose { recorder.release() } }
    var enregistre by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<VoiceNote?>(null) }
    var envoi by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Clears any earlier status. A successful start also drops the previous note, so the play/send
    // row is hidden until the new recording is stopped; if startRecording returns false, the
    // screen stays idle and shows an error.
    fun demarrer() {
        message = null
        if (recorder.startRecording()) { enregistre = true; note = null } else message = "Micro indisponible"
    }
    // Granting the permission starts recording at once, so the user does not have to tap again;
    // refusing only shows a hint.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) demarrer() else message = "Autorise le micro pour enregistrer"
    }

    Column(
        Modifier.fillMaxSize().background(BackgroundDark).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.Start)) { Text("← Retour", color = Color.White.copy(alpha = 0.6f)) }
        Text("🎙️", fontSize = 56.sp)
        Text("Note vocale", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Button(
            onClick = {
                when {
                    // The order of the branches matters: while recording, the tap always stops,
                    // and the permission check runs only when starting.
                    enregistre -> { note = recorder.stopRecording(); enregistre = false }
                    recorder.hasPermission() -> demarrer()
                    else -> permission.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = if (enregistre) TogezerPink else TogezerCyan),
            modifier = Modifier.testTag("VoiceNote.btn.micro"),
        ) { Text(if (enregistre) "⏹ Arrêter" else "⏺ Enregistrer", fontWeight = FontWeight.Bold) }
        note?.let { n ->
            Text("Note de ${n.formattedDuration}", color = Color.White.copy(alpha = 0.7f))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Plays the recorder's current file, and only if it still exists on disk;
                // otherwise the tap does nothing.
                OutlinedButton(onClick = { recorder.getFile()?.takeIf { it.exists() }?.let { recorder.play(it) } }) { Text("▶ Écouter") }
                // Sending does nothing, with no message, when there is no file or no signed-in
                // user. envoi disables the button for as long as the upload lasts.
                Button(
                    onClick = {
                        val fichier = recorder.getFile() ?: return@Button
                        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@Button
                        envoi = true
                        scope.launch {
                            // A null URL is treated as a failed upload.
                            val url = uploadVoiceNote(fichier, uid)
                            envoi = false
                            // Storing the URL on a copy of the note keeps the button disabled,
                            // because it is enabled only while downloadURL is null. After a
                            // failure the URL stays null, so the user can retry.
                            if (url != null) { note = n.copy(downloadURL = url); message = "✓ Note envoyée" } else message = "Envoi impossible, réessaie"
                        }
                    },
                    enabled = !envoi && n.downloadURL == null,
                    modifier = Modifier.testTag("VoiceNote.btn.envoyer"),
                ) { Text("Envoyer") }
            }
        }
        message?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp) }
    }
}
