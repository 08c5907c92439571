/*
 * Turns an item-to-key function into an index-based one by looking up items[index].
 */
package fr.fendaro.togezer.features.detail

private class ItemKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
