/*
 * Turns an item-based key lambda into a lookup by list index.
 */
package fr.fendaro.togezer.features.detail

private class AccommodationItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
