/*
 * Turns an index into the key computed for the string there.
 */
package fr.fendaro.togezer.features.cdc

class CDCCardItemKey(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
