/*
 * Turns a key function on items into one on indexes: invoke(index) returns key(items[index]).
 */
package fr.fendaro.togezer.features.pulse

private class PulseItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
