/*
 * Click handler that stores one photo URL in Compose state so that photo is shown fullscreen.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.runtime.MutableState

class OpenFullscreenAction(
    private val url: String,
    private val fullscreenURL: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        fullscreenURL.value = url
    }
}
