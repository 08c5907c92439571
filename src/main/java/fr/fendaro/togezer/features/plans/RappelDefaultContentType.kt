/*
 * Content-type function that returns null for every item, nullable ones included.
 */
package fr.fendaro.togezer.features.plans

private object RappelDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
