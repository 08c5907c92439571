/*
 * Turns a content-type function that works on items into a lookup by index over a fixed list.
 */
package fr.fendaro.togezer.features.fantome

internal class FantomeLaunchContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
