/*
 * Content-type function that returns null for any item given.
 */
package fr.fendaro.togezer.features.experiences

private class NullContentType : Function1<Any?, Nothing?> {

    override operator fun invoke(p1: Any?) = null
}
