/*
 * Content type lookup that gives every item the same null type.
 */
package fr.fendaro.togezer.features.photo

private object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null as Nothing?
}
