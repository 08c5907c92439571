/*
 * A content-type function that ignores its item and always yields null.
 */
package fr.fendaro.togezer.features.detail

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
