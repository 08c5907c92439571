/*
 * A key function that ignores its item and always returns null.
 */
package fr.fendaro.togezer.features.extra

internal object NullKeyLambda : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
