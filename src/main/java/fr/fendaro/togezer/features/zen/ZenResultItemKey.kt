/*
 * Maps a list index to the key that the key function gives for that result.
 */
package fr.fendaro.togezer.features.zen

class ZenResultItemKey(
    private val key: (ZenResult) -> Any,
    private val items: List<ZenResult>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
