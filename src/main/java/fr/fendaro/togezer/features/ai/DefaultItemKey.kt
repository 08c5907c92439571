/*
 * Key function that ignores its item and always returns null.
 */
package fr.fendaro.togezer.features.ai

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
