/*
 * Content-type function that returns null for every item passed in.
 */
package fr.fendaro.togezer.features.social

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
