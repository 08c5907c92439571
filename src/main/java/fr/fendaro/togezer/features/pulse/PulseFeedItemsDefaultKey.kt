/*
 * A key function that ignores its argument and always yields null, whatever item it gets.
 */
package fr.fendaro.togezer.features.pulse

object PulseFeedItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null

}
