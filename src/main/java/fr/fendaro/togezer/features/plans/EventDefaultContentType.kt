/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package fr.fendaro.togezer.features.plans

private object EventDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
