/*
 * A function object that returns null for any argument given.
 */
package fr.fendaro.togezer.features.extra

internal object BandItemNullKey : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
