/*
 * A function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.extra

internal object AvatarLibraryItemsNullDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
