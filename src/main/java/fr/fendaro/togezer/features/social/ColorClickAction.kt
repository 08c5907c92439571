/*
 * Writes its fixed color string into the shared selection state when clicked.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState

internal class ColorClickAction(private val c: String, private val selectedColor: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedColor.value = c
    }
}
