/*
 * When the effect is disposed, releases whatever MediaPlayer the state holds at that moment; a
 * null player is skipped and release exceptions are ignored.
 */
package fr.fendaro.togezer.features.pulse

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class PlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            playerState.value?.release()
        } catch (e: Exception) {
        }
    }
}
