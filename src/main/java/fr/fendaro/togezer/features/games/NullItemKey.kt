/*
 * A key function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.games

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
