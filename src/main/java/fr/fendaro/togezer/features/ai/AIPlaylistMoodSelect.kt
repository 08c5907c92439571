/*
 * When invoked, sets the shared mood to this label, which selects that chip.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState

private class AIPlaylistMoodSelect(private val m: String, private val mood: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mood.value = m
    }
}
