/*
 * Writes its fixed emoji string into the shared selection state when clicked.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState

internal class EmojiClickAction(private val em: String, private val selectedEmoji: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedEmoji.value = em
    }
}
