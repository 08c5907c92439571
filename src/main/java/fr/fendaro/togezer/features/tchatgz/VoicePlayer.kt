/*
 * Wraps one MediaPlayer that streams a URL, preparing it asynchronously and starting once it is
 * ready. play releases any previous player first, so at most one memo plays at a time. pause and
 * resume do nothing when there is no player, and currentPosition then returns 0.0.
 */
package fr.fendaro.togezer.features.tchatgz

import android.media.MediaPlayer
import android.util.Log

// ▶️ Plays voice memos from a URL.
class VoicePlayer {

    private var mediaPlayer: MediaPlayer? = null
    private val TAG = "VoicePlayer"

    val isPlaying: Boolean get() = mediaPlayer?.isPlaying == true

    fun play(url: String, onCompletion: () -> Unit = {}) {
        release()
        try {
            val mp = MediaPlayer()
            mp.setDataSource(url)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener {
                onCompletion()
                // This releases the player and clears the field when it still points to it, so later
                // calls see no player.
                if (mediaPlayer === mp) mediaPlayer = null
                mp.release()
            }
            mp.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "🟥 MediaPlayer error what=$what extra=$extra")
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener.
                true
            }
            mp.prepareAsync()
            mediaPlayer = mp
            Log.d(TAG, "🟩 Playing voice memo : $url")
        } catch (e: Exception) {
            Log.e(TAG, "🟥 Play failed", e)
        }
    }

    fun pause() { mediaPlayer?.pause() }
    fun resume() { mediaPlayer?.start() }

    fun currentPosition(): Double {
        // Milliseconds become seconds, so 2500 ms gives 2.5. A missing player or a thrown state
        // exception gives 0.0.
        return try { (mediaPlayer?.currentPosition ?: 0) / 1000.0 } catch (_: Exception) { 0.0 }
    }

    fun release() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (_: Exception) {}
        mediaPlayer = null
    }
}
