/*
 * Shows a band's voicemail as a cassette-style Compose screen. It loads messages and an on/off
 * flag from TogezerApi and lets the user switch the voicemail on or off. It also records a
 * microphone clip to the cache directory and uploads it Base64-encoded, and streams a tapped
 * message with MediaPlayer. All UI state lives in remembered mutable states inside the composable.
 * The private top-level helpers receive setter lambdas and write their results back through them.
 * Recording must go through startRec, which creates and stores the file and recorder, and then
 * stopRec, which stops, releases, uploads and reloads the list with loadMessages.
 */
package fr.fendaro.togezer.features.social

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.Gold700
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerGrey
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Band Voicemail — Retro cassette with spinning reels. */
private val CassetteBeige = TogezerGold
/**
 * The cassette palette is built from existing theme colours: the body is gold, and the brown is
 * used for text and the idle record button.
 */
private val CassetteBrown = Gold700
private val ReelGray = TogezerGrey

/**
 * bandId builds every API path, bandName is shown uppercased as the cassette label, and onDismiss
 * runs when the close icon is tapped.
 */
@Composable
fun BandVoicemailScreen(bandId: String, bandName: String = "", onDismiss: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as true, so the record button and message list show before the config request
    // answers; loadMessages or toggle may later set it to false.
    var enabled by remember { mutableStateOf(true) }
    // Each entry is a string-keyed map built by loadMessages with the keys id, name, audioURL,
    // durationSeconds and createdAt.
    var messages by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var recording by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    // Kept across recompositions so that stopRec and the dispose handler act on the same
    // MediaRecorder instance that startRec created.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recordFile by remember { mutableStateOf<File?>(null) }
    // When the screen leaves composition, any active recorder is stopped and released; stop() is
    // wrapped because it throws when the recorder was never started or has captured nothing, and
    // release() still runs afterwards.
    DisposableEffect(Unit) {
        onDispose {
            try { recorder?.stop() } catch (_: Exception) {}
            recorder?.release(); recorder = null
        }
    }

    // Spinning reels
    val inf = rememberInfiniteTransition(label = "tape")
    // Goes linearly from 0 to 360 degrees every 2000 ms, so 180 degrees per second; the reels read
    // it only while playing or recording and otherwise stay at 0.
    val rot by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(2000, easing = LinearEasing)), label = "reel")

    // Keyed on bandId, so a new band triggers a reload; the work runs in the
    // rememberCoroutineScope scope, which lives as long as this composable.
    LaunchedEffect(bandId) { loadMessages(scope, bandId, { messages = it }, { enabled = it }, { loading = it }) }

    // The whole screen scrolls as one column because the messages are emitted with forEach rather
    // than a lazy list.
    Column(modifier = Modifier.fillMaxSize().background(TogezerDark2).verticalScroll(rememberScrollState())) {
        // Header
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = Color.White.copy(alpha = 0.5f)) }
            Text("📟 Répondeur", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        }

        // Cassette body
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .background(CassetteBeige, RoundedCornerShape(12.dp)).padding(16.dp),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Label
                Text(bandName.uppercase(), color = CassetteBrown, fontSize = 10.sp,
                    fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))

                // Reels
                Box(modifier = Modifier.fillMaxWidth().height(70.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Both reels share the same rotation value, so they turn together.
                        Box(modifier = Modifier.size(50.dp).clip(CircleShape)
                            .background(ReelGray).rotate(if (playing || recording) rot else 0f))
                        Box(modifier = Modifier.size(50.dp).clip(CircleShape)
                            .background(ReelGray).rotate(if (playing || recording) rot else 0f))
                    }
                }
                Spacer(Modifier.height(6.dp))

                // Info + LED
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text("${messages.size} MSG", color = CassetteBrown, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.weight(1f))
                    // The LED is red while recording or playing, dim green when enabled and idle,
                    // and grey when switched off; activity takes precedence over the enabled flag.
                    Box(modifier = Modifier.size(8.dp).clip(CircleShape)
                        .background(if (recording || playing) Color.Red else if (enabled) Color.Green.copy(alpha = 0.6f) else Color.Gray))
                    Spacer(Modifier.width(4.dp))
                    // Uses the same precedence as the LED: REC beats PLAY, PLAY beats READY, and
                    // READY or OFF follows the enabled flag.
                    Text(
                        if (recording) "REC" else if (playing) "PLAY" else if (enabled) "READY" else "OFF",
                        color = CassetteBrown.copy(alpha = 0.6f), fontSize = 9.sp,
                        fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Toggle
        Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(12.dp),
            color = Color.White.copy(alpha = 0.04f)) {
            Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Répondeur", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    Text(if (enabled) "Actif" else "Éteint", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
                }
                // The switch does not flip on tap: enabled changes only after toggle's POST
                // succeeds, and on failure a toast appears and the switch keeps its old position.
                Switch(checked = enabled, onCheckedChange = { toggle(scope, bandId, context, { enabled = it }, it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = Color.Green.copy(alpha = 0.7f)))
            }
        }

        Spacer(Modifier.height(12.dp))

        // Record button
        if (enabled) {
            // One button serves both actions, chosen by the recording flag; stopRec receives the
            // current recorder and file plus every setter it needs to clear state and reload the
            // list.
            Button(onClick = { if (recording) stopRec(scope, context, recorder, { recorder = it }, {recording = it}, recordFile, bandId, { messages = it }, { enabled = it }, { loading = it }) else startRec(context, { recordFile = it }, { recorder = it }, {recording = it}) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (recording) Color.Red else CassetteBrown),
            ) {
                Text(
                    if (recording) "⏹ Arrêter" else "🎙 Laisser un message",
                    fontSize = 14.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Messages
        if (enabled) {
            Text("MESSAGES (${messages.size})", modifier = Modifier.padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp,
                fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))

            // An empty list shows a placeholder; this also holds while loading or when no messages
            // array was returned.
            if (messages.isEmpty()) {
                Column(modifier = Modifier.fillMaxWidth().padding(30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📟", fontSize = 32.sp)
                    Text("Aucun message", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            } else {
                // Tapping a row passes that message's audioURL to playMsg.
                messages.forEach { msg ->
                    Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp)
                        .clickable { playMsg({ playing = it }, msg["audioURL"].toString()) },
                        shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.04f)) {
                        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The play glyph is removed from the accessibility tree so screen
                            // readers skip the emoji.
                            Text("▶️", fontSize = 14.sp, modifier = Modifier.clearAndSetSemantics { })
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(msg["name"].toString(), color = Color.White, fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                Text("${msg["durationSeconds"]}s", color = Color.White.copy(alpha = 0.3f),
                                    fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Runs two GETs in sequence. The list is replaced only when the first reply has ok set to true and
 * contains a messages array; otherwise the previous list stays. The config reply sets enabled,
 * defaulting to true when the field is absent. Exceptions are swallowed, and onLoading(false) runs
 * afterwards in every case.
 */
private fun loadMessages(scope: kotlinx.coroutines.CoroutineScope, bandId: String,
    onMsgs: (List<Map<String, Any?>>) -> Unit, onEnabled: (Boolean) -> Unit, onLoading: (Boolean) -> Unit) {
    scope.launch {
        try {
            TogezerApi.get("/api/voicemail/$bandId").getOrNull()?.let { json ->
                if (json.optBoolean("ok")) {
                    json.optJSONArray("messages")?.let { arr ->
                        val list = (0 until arr.length()).map { arr.getJSONObject(it).let { m ->
                            mapOf<String, Any?>("id" to m.optString("id"), "name" to m.optString("name"),
                                "audioURL" to m.optString("audioURL"), "durationSeconds" to m.optInt("durationSeconds"),
                                "createdAt" to m.optString("createdAt"))
                        } }
                        onMsgs(list)
                    }
                }
            }
            // This request runs even when the messages request produced no usable result.
            TogezerApi.get("/api/voicemail/$bandId/config").getOrNull()?.let { json ->
                onEnabled(json.optBoolean("enabled", true))
            }
        } catch (_: Exception) {}
        onLoading(false)
    }
}

/**
 * Does nothing unless a Firebase user is signed in; otherwise it POSTs the requested value v and
 * calls onEnabled(v) only when the result succeeds.
 */
private fun toggle(scope: kotlinx.coroutines.CoroutineScope, bandId: String, context: android.content.Context, onEnabled: (Boolean) -> Unit, v: Boolean) {
    scope.launch {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
        val result = TogezerApi.post("/api/voicemail/$bandId/toggle", JSONObject().apply { put("enabled", v) })
        if (result.isSuccess) onEnabled(v)
        else android.widget.Toast.makeText(context, context.getString(R.string.action_non_enregistree), android.widget.Toast.LENGTH_LONG).show()
    }
}

private fun startRec(context: android.content.Context, onFile: (File?) -> Unit,
    onRec: (MediaRecorder?) -> Unit, onRecording: (Boolean) -> Unit) {
    // The millisecond timestamp in the name gives each recording its own file in cacheDir.
    val f = File(context.cacheDir, "voicemail_${System.currentTimeMillis()}.m4a")
    // The file is stored before prepare(), so recordFile points to the new path even if starting
    // fails.
    onFile(f)
    // API 31 and above use the constructor that takes a Context; older versions fall back to the
    // deprecated no-argument one.
    val r = if (android.os.Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    // MediaRecorder requires this order: audio source, then output format, then encoder, then
    // output file, all before prepare().
    r.setAudioSource(MediaRecorder.AudioSource.MIC)
    r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    r.setOutputFile(f.absolutePath)
    // The recorder is stored and recording set to true only after start() succeeds; on failure
    // both stay unchanged and the recorder is dropped.
    try { r.prepare(); r.start(); onRec(r); onRecording(true) } catch (_: Exception) {}
}

/**
 * Clears the recorder and recording state whatever the outcome, and skips the upload if stop()
 * failed or no file exists. Otherwise it reads the whole clip into memory and encodes it. A
 * coroutine then POSTs it with the user's display name, falling back to "Moi", and reloads the
 * list after either result.
 */
private fun stopRec(scope: kotlinx.coroutines.CoroutineScope, ctx: android.content.Context,
    rec: MediaRecorder?, onRec: (MediaRecorder?) -> Unit, onRecording: (Boolean) -> Unit,
    file: File?, bandId: String, onMsgs: (List<Map<String, Any?>>) -> Unit,
    onEnabled: (Boolean) -> Unit, onLoading: (Boolean) -> Unit) {
    // stop() throws if it is called too soon after start() or before any data was captured.
    // release() runs whether or not stop() throws.
    val stopped = try { rec?.stop(); true } catch (_: Exception) { false }
    rec?.release()
    onRec(null); onRecording(false)
    if (!stopped) return
    val bytes = file?.readBytes() ?: return
    // NO_WRAP produces a single line with no breaks to embed in JSON; for example, 3 bytes become
    // 4 characters.
    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    scope.launch {
        // Without a signed-in user the upload and the following reload are both skipped.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
        val name = FirebaseAuth.getInstance().currentUser?.displayName ?: "Moi"
        val result = TogezerApi.post("/api/voicemail/$bandId/record", JSONObject().apply {
            put("name", name); put("audioBase64", b64); put("durationSeconds", 0)
        })
        if (result.isFailure) {
            android.widget.Toast.makeText(ctx, ctx.getString(R.string.action_non_enregistree), android.widget.Toast.LENGTH_LONG).show()
        }
        // Reloads after both success and failure, so the list shows what the server actually
        // holds.
        loadMessages(scope, bandId, onMsgs, onEnabled, onLoading)
    }
}

/**
 * Marks playing before any I/O, so the reels and LED react at once. prepareAsync prepares in the
 * background and the prepared listener starts playback. Completion clears the flag and releases
 * the player. If setDataSource or prepareAsync throws, only the flag is reset.
 */
private fun playMsg(onPlaying: (Boolean) -> Unit, url: String) {
    onPlaying(true)
    val mp = MediaPlayer()
    try { mp.setDataSource(url); mp.prepareAsync(); mp.setOnPreparedListener { mp.start() }; mp.setOnCompletionListener { onPlaying(false); it.release() } } catch (_: Exception) { onPlaying(false) }
}
