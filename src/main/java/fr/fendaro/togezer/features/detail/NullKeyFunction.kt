/*
 * A key function that ignores its item and always returns null.
 */
package fr.fendaro.togezer.features.detail

object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
