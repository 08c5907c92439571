/*
 * Shows a captured photo over the top two-thirds of a black screen and voice-recording controls in
 * the bottom third, so the user can record a narration before moving on. One remembered
 * PulseAudioRecorder holds the recording state, and its isRecording, elapsedSec and
 * lastDurationSec flows drive what the controls show. While recording, an effect ticks the
 * recorder every 200 ms. The round button toggles start and stop; once a take exists and recording
 * has stopped, Continue hands the bitmap and the recorder's audioFile to the caller. When the view
 * leaves composition, the recorder is cleaned up unless that take was handed on.
 */
package fr.fendaro.togezer.features.pulse

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.io.File
import kotlinx.coroutines.delay

@Composable
fun PulsePreviewView(
    bitmap: Bitmap,
    onContinue: (Bitmap, File) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the same recorder across recompositions; without it each recomposition would
    // build a new recorder and lose the running take.
    val audioRecorder = remember { PulseAudioRecorder(context) }
    val isRecording by audioRecorder.isRecording.collectAsState()
    val elapsedSec by audioRecorder.elapsedSec.collectAsState()
    val lastDurationSec by audioRecorder.lastDurationSec.collectAsState()
    // Kept apart from the recorder's flags: it becomes true on stop and is reset only when a new
    // start succeeds, so a failed start leaves the previous take and its Continue button in place.
    var hasRecorded by remember { mutableStateOf(false) }

    // Tick timer pour l'affichage du temps
    LaunchedEffect(isRecording) {
        // The loop checks the isRecording value captured when the effect launched, so it only ends
        // by cancellation. Because isRecording is the effect key, stopping relaunches the effect
        // with false and this loop exits at once.
        while (isRecording) {
            // Called about five times a second, so the displayed elapsed time can be up to 200 ms
            // behind the recorder.
            audioRecorder.tick()
            delay(200)
        }
    }

    // Set once the take is handed on with Continue: the file is then the pulse's voice note and
    // stays for sending.
    var remis by remember { mutableStateOf(false) }

    // Keyed on Unit so onDispose runs once, when the view leaves composition, and not on each
    // recomposition.
    DisposableEffect(Unit) {
        // remis is a State read at dispose time, so it reflects whether Continue was pressed at
        // any point before leaving.
        onDispose { if (!remis) audioRecorder.cleanup() }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
    ) {
        // Header photo (2/3)
        Box(Modifier.fillMaxWidth().weight(2f)) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Cancel does not stop the recorder itself; cleanup happens through the dispose effect
            // when the caller removes this view.
            IconButton(onClick = onCancel, modifier = Modifier.padding(16.dp)) {
                Icon(Icons.Default.Close, "Annuler", tint = Color.White)
            }
        }

        // Bottom audio controls
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Statut
            if (isRecording) {
                // The waveform is in composition only while recording, so its animation effects
                // are cancelled as soon as recording stops.
                AudioWaveform()
                Text(
                    formatDuration(elapsedSec),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                )
            } else if (hasRecorded) {
                // Shows lastDurationSec rather than elapsedSec, so the summary reports the
                // finished take's length.
                Text(
                    "✓ Enregistrement effectué (${formatDuration(lastDurationSec)})",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                )
            } else {
                Text(
                    "Tape pour raconter ton Pulse",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Bouton record/stop
            Box(
                Modifier
                    .size(72.dp)
                    .background(
                        color = if (isRecording) Color.Red else Color.White,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // fillMaxSize makes the whole 72 dp circle clickable, not only the icon's default
                // touch area.
                IconButton(
                    onClick = {
                        if (isRecording) {
                            audioRecorder.stop()
                            hasRecorded = true
                        } else {
                            // start reports success as a Boolean; only on success is the Continue
                            // button hidden, while a new take is running.
                            if (audioRecorder.start()) hasRecorded = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    Icon(
                        if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                        contentDescription = if (isRecording) "Arreter" else "Enregistrer",
                        modifier = Modifier.size(28.dp),
                        tint = if (isRecording) Color.White else Color.Black,
                    )
                }
            }

            // Bouton continuer
            if (hasRecorded && !isRecording) {
                // Copied to a local so the click lambda captures a non-null file. If the recorder
                // has no file, no Continue button is shown even after a stop.
                val audioFile = audioRecorder.audioFile
                if (audioFile != null) {
                    // remis is set before onContinue, so if the callback removes this view, the
                    // dispose effect already sees true and skips cleanup.
                    Button(
                        onClick = { remis = true; onContinue(bitmap, audioFile) },
                        modifier = Modifier
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(TogezerMint, Color(0xFFFF6B6B))
                                ),
                                shape = RoundedCornerShape(50),
                            )
                            .padding(horizontal = 24.dp, vertical = 4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                        ),
                    ) {
                        Text("Continuer")
                    }
                }
            }
        }
    }
}

@Composable
private fun AudioWaveform() {
    // Animation simple: 5 barres qui montent/descendent
    Row(
        Modifier.height(40.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until 5) {
            val height = remember { mutableStateOf((i * 100).toLong()) }
            val animHeight = remember { mutableStateOf(8.dp) }
            // Each bar has its own effect. It starts at 8 dp, waits 200 ms, then picks a random
            // height from 8 to 40 dp inclusive every 200 ms, so the bars move out of step.
            LaunchedEffect(Unit) {
                delay(200)
                while (true) {
                    animHeight.value = (8..40).random().dp
                    delay(200)
                }
            }
            Box(
                Modifier
                    .width(4.dp)
                    .height(animHeight.value)
                    .background(Color(0xFFFF6B6B), RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * Minutes are not capped or wrapped into hours: 5 gives "0:05", 75 gives "1:15" and 3600 gives
 * "60:00".
 */
private fun formatDuration(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%d:%02d".format(m, s)
}
