/*
 * Stateless function object that returns null for any argument it receives.
 */
package fr.fendaro.togezer.features.plans

private object NouveauNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
