/*
 * Looks up the string at an index and returns its key.
 */
package fr.fendaro.togezer.features.social

private class EmojiItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
