/*
 * Turns an item-to-content-type function into an index-based one by looking up items[index].
 */
package fr.fendaro.togezer.features.detail

private class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
