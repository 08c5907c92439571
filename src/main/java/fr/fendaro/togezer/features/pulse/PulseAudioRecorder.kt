/*
 * Records microphone audio to an AAC file in the app cache and exposes the recording state as
 * flows. start creates a fresh file, begins capture and stores the wall-clock start time. tick
 * updates elapsed seconds from that time only when it is called, so a caller must invoke it
 * repeatedly for the flow to advance. stop ends capture and publishes the final duration but
 * leaves audioFile set; cleanup releases the recorder and deletes the file.
 */
package fr.fendaro.togezer.features.pulse

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseAudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    var audioFile: File? = null
        private set
    private var startTime: Long = 0

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    private val _elapsedSec = MutableStateFlow(0)
    val elapsedSec: StateFlow<Int> = _elapsedSec.asStateFlow()
    private val _lastDurationSec = MutableStateFlow(0)
    val lastDurationSec: StateFlow<Int> = _lastDurationSec.asStateFlow()

    fun start(): Boolean {
        try {
            // A random UUID in the name gives each call its own file, so an earlier recording is
            // not overwritten.
            val file = File(context.cacheDir, "pulse_${UUID.randomUUID()}.m4a")
            audioFile = file
            // The context-taking constructor is used from Android S on; older versions fall back
            // to the deprecated no-argument one.
            recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96000)
                setAudioSamplingRate(44100)
                setOutputFile(file.absolutePath)
                prepare(); start()
            }
            startTime = System.currentTimeMillis()
            _isRecording.value = true
            return true
        } catch (e: Exception) { e.printStackTrace(); return false }
    }

    fun stop() {
        // Stop and release errors are swallowed so state below always resets; release runs even
        // when stop throws.
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        // Whole seconds, truncated: 2,999 ms since start gives 2.
        val d = ((System.currentTimeMillis() - startTime) / 1000).toInt()
        _lastDurationSec.value = d
        _isRecording.value = false
        _elapsedSec.value = 0
    }

    fun tick() { if (_isRecording.value) _elapsedSec.value = ((System.currentTimeMillis() - startTime) / 1000).toInt() }

    /**
     * Unlike stop, cleanup never calls stop or sets lastDurationSec, and it deletes the recorded
     * file.
     */
    fun cleanup() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null; audioFile?.delete(); audioFile = null
        _isRecording.value = false; _elapsedSec.value = 0
    }
}
