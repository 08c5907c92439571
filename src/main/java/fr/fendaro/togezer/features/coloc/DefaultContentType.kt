/*
 * A function object that ignores its item and always returns null.
 */
package fr.fendaro.togezer.features.coloc

internal object DefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
