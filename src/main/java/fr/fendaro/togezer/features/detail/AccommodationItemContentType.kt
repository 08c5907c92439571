/*
 * Turns an item-based content-type lambda into a lookup by list index.
 */
package fr.fendaro.togezer.features.detail

private class AccommodationItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
