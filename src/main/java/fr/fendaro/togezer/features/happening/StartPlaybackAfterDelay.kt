/*
 * Sets the playing flag to true after a three-second suspending wait.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun startPlaybackAfterDelay(isPlaying: MutableState<Boolean>) {
    delay(3000)
    isPlaying.value = true
}
