/*
 * A key function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.status

@Suppress("OPT_IN_USAGE")
internal object UserStatusSheetItemsKeyDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
