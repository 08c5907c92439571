/*
 * Content type function that returns null for every item it is given.
 */
package fr.fendaro.togezer.features.zen

object ZenFilterItemDefaultContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
