/*
 * Maps a list index to its string, then applies the given content-type function.
 */
package fr.fendaro.togezer.features.social

private class EmojiItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
