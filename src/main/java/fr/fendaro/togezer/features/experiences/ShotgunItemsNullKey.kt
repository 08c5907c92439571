/*
 * A function that ignores its argument, even null, and always returns null.
 */
package fr.fendaro.togezer.features.experiences

object ShotgunItemsNullKey : (ShotgunEvent?) -> Any? {
    override fun invoke(item: ShotgunEvent?): Nothing? = null
}
