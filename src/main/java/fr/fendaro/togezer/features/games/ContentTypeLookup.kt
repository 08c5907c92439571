/*
 * Turns a per-item content-type function into a per-index one by looking up the entry in items.
 */
package fr.fendaro.togezer.features.games

internal class ContentTypeLookup(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
