/*
 * Accepts any value and returns null, whatever the argument.
 */
package fr.fendaro.togezer.features.extra

internal object RecoChatItemsNullDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
