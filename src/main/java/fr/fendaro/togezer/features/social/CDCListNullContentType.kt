/*
 * Returns null for every item, so all rows share one content type.
 */
package fr.fendaro.togezer.features.social

internal object CDCListNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
