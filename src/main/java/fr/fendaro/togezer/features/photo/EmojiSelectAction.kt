/*
 * Binds one emoji to a callback, so invoking it reports that emoji.
 */
package fr.fendaro.togezer.features.photo

private class EmojiSelectAction(
    private val onSelect: (String) -> Unit,
    private val emoji: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(emoji)
    }
}
