/*
 * Turns a per-filter key function into a key lookup by list index.
 */
package fr.fendaro.togezer.features.zen

class ZenFilterItemKey(
    private val key: (ZenFilter) -> Any,
    private val items: List<ZenFilter>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
