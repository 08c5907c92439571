/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package fr.fendaro.togezer.features.extra

internal class FormatKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
