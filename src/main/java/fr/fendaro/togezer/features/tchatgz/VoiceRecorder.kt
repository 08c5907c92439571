/*
 * Records microphone audio to a uniquely named AAC/MPEG-4 file in the cache directory and keeps
 * normalised loudness samples for a waveform. sampleAmplitude is the only thing that fills the
 * sample list, so the caller must poll it while recording. stop finalises the file and returns it
 * with its duration in seconds and 40 bars, while cancel deletes everything. The recorder field
 * doubles as the recording flag, so every exit path nulls it.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import java.util.UUID

// 🎙️ Records voice memos into the cache dir and collects amplitude samples for a waveform.
class VoiceRecorder(private val context: Context) {

    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTimeMs: Long = 0L
    private val TAG = "VoiceRecorder"

    private val amplitudes = mutableListOf<Float>()

    val isRecording: Boolean get() = mediaRecorder != null

    fun startTimeMs(): Long = startTimeMs

    fun start(): Boolean {
        // A second start while recording is refused rather than replacing the active recorder.
        if (isRecording) return false
        val file = File(context.cacheDir, "voice_${UUID.randomUUID()}.m4a")
        outputFile = file
        amplitudes.clear()
        startTimeMs = System.currentTimeMillis()

        // API 31 and later use the constructor that takes a context, and older versions fall back
        // to the no-argument one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        try {
            // MediaRecorder needs this order: source, format, encoder and its settings, output
            // file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(44100)
            recorder.setAudioEncodingBitRate(96000)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            mediaRecorder = recorder
            Log.d(TAG, "🟩 Recording started : ${file.absolutePath}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "🟥 Recording start failed", e)
            try { recorder.release() } catch (_: Exception) {}
            mediaRecorder = null
            outputFile = null
            return false
        }
    }

    fun sampleAmplitude(): Float {
        val rec = mediaRecorder ?: return 0f
        return try {
            val raw = rec.maxAmplitude
            // maxAmplitude is the peak since the previous call, so each poll gives one sample. For
            // example, 16384 normalises to about 0.5.
            val norm = (raw / 32767f).coerceIn(0f, 1f)
            amplitudes.add(norm)
            norm
        } catch (_: Exception) { 0f }
    }

    fun stop(): VoiceSession? {
        val rec = mediaRecorder ?: return null
        val file = outputFile ?: return null
        val durationMs = System.currentTimeMillis() - startTimeMs
        try {
            rec.stop()
            rec.release()
            mediaRecorder = null
            outputFile = null
            val bars = downsampleWaveform(amplitudes.toList(), target = 40)
            val d = durationMs / 1000.0
            Log.d(TAG, "🟩 Recording stopped : ${d}s, ${bars.size} bars")
            return VoiceSession(file, d, bars)
        } catch (e: Exception) {
            // stop can throw, for example when too little audio was captured, and the file is then
            // unusable, so it is deleted and null is returned.
            Log.e(TAG, "🟥 Recording stop failed", e)
            try { rec.release() } catch (_: Exception) {}
            mediaRecorder = null
            outputFile = null
            file.delete()
            return null
        }
    }

    fun cancel() {
        mediaRecorder?.apply {
            try { stop() } catch (_: Exception) {}
            try { release() } catch (_: Exception) {}
        }
        outputFile?.delete()
        mediaRecorder = null
        outputFile = null
        amplitudes.clear()
    }

    // Averages the samples into `target` buckets (floor 0.05), padding short recordings with 0.05.
    private fun downsampleWaveform(samples: List<Float>, target: Int): List<Float> {
        // No samples give 40 bars of 0.05. Ten samples keep their own values, with no floor
        // applied, and 30 bars of 0.05 are added.
        if (samples.isEmpty()) return List(target) { 0.05f }
        if (samples.size <= target) return samples + List(target - samples.size) { 0.05f }
        // With 100 samples, bucketSize is 2.5, so bucket 0 averages indices 0–1 and bucket 1
        // averages indices 2–4.
        val bucketSize = samples.size.toDouble() / target
        return (0 until target).map { i ->
            val start = (i * bucketSize).toInt()
            val end = ((i + 1) * bucketSize).toInt().coerceAtMost(samples.size)
            val slice = samples.subList(start, end)
            if (slice.isEmpty()) 0.05f else (slice.average().toFloat()).coerceAtLeast(0.05f)
        }
    }
}
