/*
 * Content-type function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.plans

private object NullContentTypeLambda : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
