/*
 * Item function that ignores its input and always returns null.
 */
package fr.fendaro.togezer.features.social

private object EmojiItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
