/*
 * Adapts a per-filter content type function to a lookup by list index.
 */
package fr.fendaro.togezer.features.zen

class ZenFilterItemContentType(
    private val contentType: (ZenFilter) -> Any?,
    private val items: List<ZenFilter>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
