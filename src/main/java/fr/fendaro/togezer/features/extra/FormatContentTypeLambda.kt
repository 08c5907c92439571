/*
 * Adapts a per-item content-type function into an index-based one by reading items[index] first.
 */
package fr.fendaro.togezer.features.extra

internal class FormatContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
