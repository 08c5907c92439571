/*
 * Returns null as the content type for any item, whatever its value.
 */
package fr.fendaro.togezer.features.zen

object ZenItemDefaultContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
