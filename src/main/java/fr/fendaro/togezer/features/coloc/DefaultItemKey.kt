/*
 * A function object giving every item a null key, whatever it is.
 */
package fr.fendaro.togezer.features.coloc

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
