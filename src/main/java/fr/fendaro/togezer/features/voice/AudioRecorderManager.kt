/*
 * Records microphone audio into a uniquely named MPEG-4/AAC file in the app cache directory and
 * plays audio files back, exposing state flags that outside code can read but only this class can
 * set. startRecording builds and configures a MediaRecorder and notes the start time.
 * stopRecording releases the recorder and turns the elapsed seconds and the output file into a
 * VoiceNote kept in currentNote. play toggles, so calling it while audio plays only stops
 * playback. release frees both the player and any recorder.
 */
package fr.fendaro.togezer.features.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import java.util.UUID

class AudioRecorderManager(private val context: Context) {

    /**
     * Becomes true only after prepare and start both succeed, and stopRecording resets it.
     */
    var isRecording = false
        private set
    var isPlaying = false
        private set
    var recordingTime = 0L
        private set
    var currentNote: VoiceNote? = null
        private set

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var outputFile: File? = null
    /**
     * Wall-clock milliseconds at start, which stopRecording subtracts to get the duration.
     */
    private var startTime: Long = 0

    // MARK: - Getters publics
    fun getFile(): File? = outputFile

    // MARK: - Permissions
    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    // MARK: - Enregistrement
    fun startRecording(): Boolean {
        if (!hasPermission()) return false

        val fileName = "voice_${UUID.randomUUID()}.m4a"
        val outFile = File(context.cacheDir, fileName)
        outputFile = outFile

        // The Context constructor exists from API 31 (S), so older devices use the deprecated
        // no-argument one.
        recorder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }

        // MediaRecorder needs the source set before the output format, the format before the
        // encoder, and everything before prepare.
        recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 44.1 kHz sampling at 128 kbit/s.
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(128000)
            setOutputFile(outFile.absolutePath)

            try {
                prepare()
                start()
            } catch (e: Exception) {
                Log.e("VoiceNote", "🟥 Record error: ${e.message}")
                return false
            }
        }

        isRecording = true
        startTime = System.currentTimeMillis()
        Log.d("VoiceNote", "🟩 Recording started: $fileName")
        return true
    }

    fun stopRecording(): VoiceNote? {
        try {
            // stop throws when no valid audio was captured, for example right after start, so the
            // error is swallowed to let release still run.
            recorder?.stop()
        } catch (_: Exception) {}

        recorder?.release()
        recorder = null
        isRecording = false

        // Integer division truncates, so 2999 ms gives 2 seconds.
        val duration = (System.currentTimeMillis() - startTime) / 1000
        // With no recording ever started there is no file, so no note is made.
        val file = outputFile ?: return null

        val note = VoiceNote(
            filename = file.name,
            duration = duration
        )
        currentNote = note
        Log.d("VoiceNote", "🟩 Recording stopped: ${note.formattedDuration}")
        return note
    }

    // MARK: - Lecture
    fun play(file: File, onComplete: () -> Unit = {}) {
        // A second call while playing acts as a stop button and does not restart the audio.
        if (isPlaying) {
            stopPlayback()
            return
        }

        // prepare is synchronous and blocks the calling thread until the file is ready.
        player = MediaPlayer().apply {
            setDataSource(file.absolutePath)
            prepare()
            start()
            // This frees the player only on natural completion, and onComplete does not run when
            // stopPlayback ends playback early.
            setOnCompletionListener {
                this@AudioRecorderManager.isPlaying = false
                it.release()
                this@AudioRecorderManager.player = null
                onComplete()
            }
        }

        isPlaying = true
    }

    /**
     * When no player exists, this only resets the flag.
     */
    fun stopPlayback() {
        player?.stop()
        player?.release()
        player = null
        isPlaying = false
    }

    fun release() {
        stopPlayback()
        try {
            recorder?.release()
        } catch (_: Exception) {}
        recorder = null
    }
}
