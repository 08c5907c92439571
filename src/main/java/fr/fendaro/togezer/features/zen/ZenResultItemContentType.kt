/*
 * Adapts a per-result content type function to a lookup by list index.
 */
package fr.fendaro.togezer.features.zen

class ZenResultItemContentType(
    private val contentType: (ZenResult) -> Any?,
    private val items: List<ZenResult>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
