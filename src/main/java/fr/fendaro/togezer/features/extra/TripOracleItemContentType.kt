/*
 * Turns an item-based content-type function into the index-based form that lazy lists take, by
 * calling it on items[index].
 */
package fr.fendaro.togezer.features.extra

internal class TripOracleItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
