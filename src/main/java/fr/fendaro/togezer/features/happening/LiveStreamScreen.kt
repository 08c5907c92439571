/*
 * Compose screens for running a live broadcast of an event and for watching it.
 * LiveBroadcastScreen keeps a nullable session in remembered state. While it is null, the launch
 * view calls startBroadcast in a coroutine and stores the result. Once it is set, the view shows
 * the ingest URL and key (tap to copy), a share action, a watch button and an end button that
 * calls stopBroadcast and clears the session. The watch button opens LiveWatchScreen in a
 * full-screen dialog with the session's hlsUrl. That screen plays the URL in a platform VideoView
 * under a connecting overlay that hides after a fixed three seconds.
 */
package fr.fendaro.togezer.features.happening

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The screen has two states, chosen by whether liveSession is null. eventTitle is shown and used
 * in the start call and the share text, and eventId goes to both startBroadcast and stopBroadcast.
 * The close icon calls onDismiss alone; it does not call stopBroadcast.
 */
@Composable
fun LiveBroadcastScreen(eventTitle: String, eventId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no broadcast is running. A successful startBroadcast sets it, and only a
    // successful stopBroadcast clears it.
    var liveSession by remember { mutableStateOf<LiveSession?>(null) }
    // This file only ever sets this flag to true, when stopBroadcast throws, so the failure
    // message stays for as long as the screen is composed.
    var endFailed by remember { mutableStateOf(false) }
    // Only has an effect while liveSession is non-null, because the dialog below also checks the
    // session.
    var showWatch by remember { mutableStateOf(false) }

    // The dialog is declared ahead of the Scaffold, and this condition guards the non-null
    // assertion on the next line within the same composition.
    if (showWatch && liveSession != null) {
        // usePlatformDefaultWidth = false lets the player fill the screen width, and
        // decorFitsSystemWindows = false lets it draw behind the system bars. Back or an outside
        // tap only hides the dialog; the broadcast keeps running.
        Dialog(onDismissRequest = { showWatch = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            LiveWatchScreen(hlsUrl = liveSession!!.hlsUrl, title = eventTitle, onDismiss = { showWatch = false })
        }
    }

    // While true, the launch button is disabled and shows a spinner in place of its label, so a
    // second tap cannot start a parallel startBroadcast call.
    var isLoading by remember { mutableStateOf(false) }
    // Holds the exception message from a failed start. Throwable.message may be null, and then
    // nothing is shown for that failure.
    var error by remember { mutableStateOf<String?>(null) }
    var copiedMsg by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.action_live_diffusion)) }, actions = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = TogezerNight)) },
        containerColor = TogezerNight
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

            if (liveSession == null) {
                // STATE 1: Ready to launch
                Spacer(Modifier.height(60.dp))
                Box(Modifier.size(120.dp).clip(CircleShape).background(Error.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                    Text("📡", fontSize = 48.sp)
                }
                Spacer(Modifier.height(24.dp))
                Text(eventTitle, color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.livestream_pret_a_lancer_le), color = Color.White.copy(0.5f), fontSize = 14.sp)

                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    // The elvis is needed because a delegated var cannot be smart-cast after the
                    // null check above.
                    Text(error ?: "", color = Error, fontSize = 13.sp)
                }

                Spacer(Modifier.height(32.dp))
                Button(
                    onClick = {
                        isLoading = true; error = null
                        scope.launch {
                            try {
                                // On success, the next recomposition switches the screen to the
                                // live branch.
                                liveSession = startBroadcast(eventTitle, eventId)
                            } catch (e: Exception) {
                                error = e.message
                            }
                            // This runs after both the success and the failure path, which
                            // re-enables the button either way.
                            isLoading = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !isLoading,
                    shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = Error)
                ) {
                    if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text(stringResource(R.string.livestream_lancer_le_live), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
            } else {
                // STATE 2: LIVE — Stream keys + actions
                val session = liveSession!!

                // LIVE badge
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(Color.Red))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.livestream_en_direct), color = Color.Red, fontWeight = FontWeight.Black, fontSize = 12.sp)
                }
                // Stream keys card
                Spacer(Modifier.height(24.dp))
                Surface(shape = RoundedCornerShape(14.dp), color = Color.White.copy(0.04f), border = BorderStroke(1.dp, Color.White.copy(0.08f))) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(stringResource(R.string.livestream_rtmps_url), color = Color.White.copy(0.4f), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                        // Tapping copies the URL to the clipboard, with the clip labelled by the
                        // same string resource as the heading, and a short toast confirms the
                        // copy.
                        Text(session.rtmpsUrl, color = Color.White.copy(0.7f), fontSize = 12.sp, modifier = Modifier.clickable { val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cm.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.livestream_rtmps_url), session.rtmpsUrl)); Toast.makeText(context, "URL copiée", Toast.LENGTH_SHORT).show() })
                        Spacer(Modifier.height(10.dp))
                        Text(stringResource(R.string.livestream_cle_de_stream), color = Color.White.copy(0.4f), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                        // Same copy-on-tap behaviour for the stream key, but the clip label here
                        // is a fixed literal.
                        Text(session.rtmpsKey, color = Color.White.copy(0.7f), fontSize = 12.sp, modifier = Modifier.clickable { val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cm.setPrimaryClip(ClipData.newPlainText("Stream Key", session.rtmpsKey)); Toast.makeText(context, "Clé copiée", Toast.LENGTH_SHORT).show() })
                    }
                }
                // Share watch link
                Spacer(Modifier.height(16.dp))
                // Sends plain text made of the event title and session.watchUrl through the system
                // share chooser.
                Button(
                    onClick = { val intent = Intent(Intent.ACTION_SEND); intent.type = "text/plain"; intent.putExtra(Intent.EXTRA_TEXT, "🎥 Regarde le live de $eventTitle sur Togezer !\n${session.watchUrl}"); context.startActivity(Intent.createChooser(intent, "Partager le live")) },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)
                ) { Icon(Icons.Default.Share, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Partager le lien") }

                Spacer(Modifier.height(12.dp))
                // Opens the watch dialog declared at the top of this composable.
                OutlinedButton(onClick = { showWatch = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = TogezerCyan)) {
                    Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Regarder le live")
                }

                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // liveSession is cleared only after stopBroadcast returns normally. If
                            // it throws, the keys stay visible and the endFailed message appears
                            // under the button.
                            try {
                                stopBroadcast(session, eventId)
                                liveSession = null
                            } catch (e: Exception) {
                                endFailed = true
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = Error)
                ) {
                    Icon(Icons.Default.StopCircle, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Terminer le live")
                }
                // Shown below the end button once any stop attempt has failed.
                if (endFailed) {
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.livestream_le_live_n_a), color = Error, fontSize = 12.sp)
                }
            }
        }
    }
}

// ── LIVE WATCH SCREEN (plays HLS playback URL) ──

@Composable
fun LiveWatchScreen(hlsUrl: String, title: String, onDismiss: () -> Unit) {
    // Plays hlsUrl full screen on black, with a LIVE badge and a close icon in the top bar.
    // onDismiss is the only way out through this screen's own controls.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold, maxLines = 1) },
                actions = { Surface(shape = RoundedCornerShape(4.dp), color = Color.Red) { Text("LIVE", color = Color.White, fontWeight = FontWeight.Black, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }; Spacer(Modifier.width(4.dp)); IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        },
        containerColor = Color.Black
    ) { p ->
        Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
            // Use AndroidView with VideoView for HLS playback
            AndroidView(
                factory = { ctx ->
                    android.widget.VideoView(ctx).apply {
                        // The factory runs once, when the view is created. With no update block, a
                        // later change to hlsUrl is not applied to this player.
                        setVideoURI(Uri.parse(hlsUrl))
                        // Playback begins as soon as the stream is prepared, and looping is turned
                        // off.
                        setOnPreparedListener { mp -> mp.isLooping = false; start() }
                        // Returning true marks the error as handled, so VideoView shows no dialog
                        // of its own and does not call a completion listener.
                        setOnErrorListener { _, _, _ -> Toast.makeText(ctx, "Erreur de lecture", Toast.LENGTH_SHORT).show(); true }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // Declared after the AndroidView inside the Box, so the overlay is drawn on top of the
            // video.
            var isReady by remember { mutableStateOf(false) }
            if (!isReady) Column(horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(color = Color.White); Spacer(Modifier.height(12.dp)); Text(stringResource(R.string.livestream_connexion_au_live), color = Color.White.copy(0.6f), fontSize = 14.sp) }
            // Hide the connecting overlay once the player has had time to start
            LaunchedEffect(Unit) {
                // Keyed on Unit, this effect runs once per entry into the composition. After 3000
                // ms the overlay hides whether or not playback has started, and leaving the screen
                // earlier cancels the delay.
                delay(3000)
                isReady = true
            }
        }
    }
}
