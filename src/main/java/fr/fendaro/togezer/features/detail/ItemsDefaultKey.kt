/*
 * Supplies a key function that returns null for every item.
 */
package fr.fendaro.togezer.features.detail

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
