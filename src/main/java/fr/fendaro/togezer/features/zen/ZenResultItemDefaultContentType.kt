/*
 * Content type function that gives null for any item passed to it.
 */
package fr.fendaro.togezer.features.zen

object ZenResultItemDefaultContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
