/*
 * A key function that returns null for any item and ignores its argument.
 */
package fr.fendaro.togezer.features.pulse

object PulseCardItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null

}
