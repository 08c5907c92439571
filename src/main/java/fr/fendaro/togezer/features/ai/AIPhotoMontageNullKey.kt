/*
 * A key function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.ai

private object AIPhotoMontageNullKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
