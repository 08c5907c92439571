/*
 * Maps an index in the filter array to its item's key, which may be null.
 */
package fr.fendaro.togezer.features.photo

class FilterToolbarKey(private val key: (Any?) -> Any?, private val items: Array<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
