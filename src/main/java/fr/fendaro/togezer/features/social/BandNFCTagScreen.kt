/*
 * Shows a screen that writes a band's link to an NFC tag and lets the user open that link in a
 * browser. The composable holds two string states, a write status and an error message, and passes
 * both to writeTag. writeTag puts the adapter into reader mode, then updates those states from the
 * tag callback and from a 30 s timer. Each change recomposes the screen, which switches the button
 * label and shows the success row or the error text. The status is one of "idle", "writing",
 * "success" or "error".
 */
package fr.fendaro.togezer.features.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight

/**
 * Both names resolve to TogezerMint; they are used as the banner gradient's two ends and as the
 * write button's colour.
 */
private val Violet = TogezerMint
private val Mint = TogezerMint

@Composable
fun BandNFCTagScreen(
    bandId: String,
    bandName: String = "",
    onDismiss: () -> Unit = {},
) {
    val context = LocalContext.current
    // Held with remember, so the status survives recomposition but not a configuration change.
    // writeTag mutates it from the UI thread.
    val writeState = remember { mutableStateOf("idle") }
    // Only read while writeState is "error". It is not cleared on a new attempt, but it stays
    // hidden until the next error overwrites it.
    val errorMsg = remember { mutableStateOf("") }
    val scrollState = rememberScrollState()

    Column(
        Modifier
            .fillMaxSize()
            .background(TogezerNight)
            .verticalScroll(scrollState)
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Text("?", color = Color.White, fontSize = 16.sp) }
            Text("\uD83C\uDFF7\uFE0F Tag NFC", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }

        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(180.dp)
                .background(Brush.linearGradient(listOf(Violet, Mint)), RoundedCornerShape(20.dp))
                .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("\uD83C\uDFF7\uFE0F", fontSize = 40.sp)
                Text(bandName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Surface(shape = RoundedCornerShape(8.dp), color = Color.White.copy(alpha = 0.15f)) {
                    // Shows only the base path; the full URL with bandId appended is built in
                    // writeTag and in the test-link button.
                    Text("event.tagband.example/band/", color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp, maxLines = 1)
                }
                Spacer(Modifier.height(4.dp))
                Text("Scanne pour rejoindre", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(20.dp))

        // Disabled while "writing", so a second tap cannot start another reader-mode session while
        // one is waiting for a tag.
        Button(
            onClick = { writeTag(context, writeState, errorMsg, bandId, bandName) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(56.dp),
            enabled = writeState.value != "writing",
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Violet),
        ) {
            // The label follows writeState, so it switches as soon as writeTag sets "writing" and
            // switches back when the callback or timer changes the status.
            Text(if (writeState.value == "writing") "?? Approche un tag NFC..." else "?? \u00c9crire sur un tag NFC", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Text("Approche un tag NFC vierge de ton t\u00e9l\u00e9phone", modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = OnSurfaceMuted.copy(alpha = 0.3f), fontSize = 11.sp, textAlign = TextAlign.Center)

        // Set only by the tag callback after a write or format call returns without throwing.
        if (writeState.value == "success") {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Green)
                Spacer(Modifier.width(6.dp))
                Text("Tag programm\u00e9 avec succ\u00e8s !", color = Color.Green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The message comes from writeTag: adapter missing or off, an unsupported tag, or an
        // exception's message.
        if (writeState.value == "error") {
            Text("Erreur : ${errorMsg.value}", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Color.Red, fontSize = 12.sp)
        }

        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            onClick = {
                try {
                    // Opens the same URL that writeTag stores in the tag's URI record. Any
                    // failure, such as no app to handle the intent, is swallowed with no feedback.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://event.tagband.example/band/$bandId")))
                } catch (_: Exception) {}
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(52.dp),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
        ) {
            Text("\uD83D\uDD17 Tester le lien", fontSize = 13.sp, color = Color.White.copy(alpha = 0.5f))
        }

        Spacer(Modifier.height(24.dp))

        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color.White.copy(alpha = 0.03f),
        ) {
            Column {
                Text(
                    "Quand on scanne ce tag, il ouvre cette page qui :\n" +
                    "1. Affiche le nom du groupe\n" +
                    "2. Met en avant les 3 prochains concerts\n" +
                    "3. Permet de follow le groupe\n" +
                    "4. Si l'app n'est pas install\u00e9e \u2192 redirige vers le store\n" +
                    "5. Si l'app est install\u00e9e \u2192 deep link direct",
                    modifier = Modifier.padding(14.dp),
                    color = Color.Green.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    lineHeight = 16.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Returns without a result. All outcomes are reported through writeState and errorMsg, which the
 * screen observes.
 */
private fun writeTag(context: Context, writeState: MutableState<String>, errorMsg: MutableState<String>, bandId: String, bandName: String) {
    // Reader mode needs an Activity. If the context is not one, the function returns silently and
    // the status stays "idle".
    val activity = context as? Activity ?: return
    val adapter = NfcAdapter.getDefaultAdapter(context)
    // A null adapter means the device has no NFC. A disabled adapter gets the same error, and
    // reader mode is never started.
    if (adapter == null || !adapter.isEnabled) {
        writeState.value = "error"
        errorMsg.value = "NFC non disponible ou d\u00e9sactiv\u00e9"
        return
    }

    // Set before reader mode starts, so the button is disabled for the whole wait.
    writeState.value = "writing"
    Toast.makeText(context, "Approche un tag NFC vierge...", Toast.LENGTH_LONG).show()

    // The callback runs on a binder thread, not the main thread, so every state change inside it
    // is posted with runOnUiThread. Reader mode is turned off after a success or by the 30 s
    // timer, whichever comes first.
    adapter.enableReaderMode(activity, { tag ->
        try {
            val uriRecord = NdefRecord.createUri("https://event.tagband.example/band/$bandId")
            // A Well-Known text record with language code "fr" and the band name as its payload.
            // An empty bandName gives an empty text.
            val textRecord = NdefRecord.createTextRecord("fr", bandName)
            val message = NdefMessage(arrayOf(uriRecord, textRecord))

            // Ndef.get returns null when the tag is not NDEF-formatted, so control falls through
            // to the NdefFormatable path. A read-only tag or an oversized message makes
            // writeNdefMessage throw, and the catch below reports it.
            val ndef = Ndef.get(tag)
            if (ndef != null) {
                ndef.connect()
                ndef.writeNdefMessage(message)
                ndef.close()
                activity.runOnUiThread {
                    writeState.value = "success"
                    try { adapter.disableReaderMode(activity) } catch (_: Exception) {}
                }
                // Leaves only the reader callback. Reader mode stays on until the posted UI block
                // disables it.
                return@enableReaderMode
            }

            // This path handles blank tags: format writes the message while formatting the tag.
            val formatable = NdefFormatable.get(tag)
            if (formatable != null) {
                formatable.connect()
                formatable.format(message)
                formatable.close()
                activity.runOnUiThread {
                    writeState.value = "success"
                    try { adapter.disableReaderMode(activity) } catch (_: Exception) {}
                }
                return@enableReaderMode
            }

            // Reached when the tag supports neither technology. Reader mode is not disabled here,
            // so another tag can still be tapped until the timer fires.
            activity.runOnUiThread {
                writeState.value = "error"
                errorMsg.value = "Tag non support\u00e9"
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                writeState.value = "error"
                // Some exceptions carry no message, so a fixed fallback keeps the error text from
                // reading "null".
                errorMsg.value = e.message ?: "Erreur"
            }
        }
    }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_V, null)

    // Stop listening after 30 s and reset if nothing was written
    Handler(Looper.getMainLooper()).postDelayed({
        // The timer is posted on every call. Disabling reader mode a second time after a success
        // is harmless, and any exception is ignored.
        try { adapter.disableReaderMode(activity) } catch (_: Exception) {}
        // Only a status still at "writing" is reset. For example, if a tag is written at 5 s, the
        // status becomes "success", and at 30 s this check leaves it unchanged.
        if (writeState.value == "writing") writeState.value = "idle"
    }, 30_000)
}
