/*
 * Key function that returns null for any item it is given.
 */
package fr.fendaro.togezer.features.status

object StatusEmojiGridDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
