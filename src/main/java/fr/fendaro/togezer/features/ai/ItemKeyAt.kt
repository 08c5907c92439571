/*
 * Adapts a per-item key function into an index lookup; the index must fall within items.
 */
package fr.fendaro.togezer.features.ai

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
