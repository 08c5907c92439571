package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.DisposableEffectResult

// Releases the player when the effect leaves the composition.
class PlayerDisposable(private val player: VoicePlayer) :
    DisposableEffectResult {
    /**
     * Stops and frees the player, dropping any playback still in progress.
     */
    override fun dispose() {
        player.release()
    }
}
