/*
 * Key function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.plans

private object NullKeyLambda : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
