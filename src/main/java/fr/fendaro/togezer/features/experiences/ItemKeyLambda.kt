/*
 * Turns a list index into the key computed for the item there.
 */
package fr.fendaro.togezer.features.experiences

private class ItemKeyLambda(private val key: Function1<Any?, Any?>, val items: List<Any?>) :
    Function1<Int, Any?> {
    override operator fun invoke(index: Int) = key(items[index])
}
