/*
 * Turns a per-item key function into a lookup by list index.
 */
package fr.fendaro.togezer.features.detail

class BandAvailabilityItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
