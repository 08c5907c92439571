/*
 * A function object that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.petals

private object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
