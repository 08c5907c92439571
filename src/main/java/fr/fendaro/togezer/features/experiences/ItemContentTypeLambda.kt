/*
 * Turns a list index into the content type of the item at that index.
 */
package fr.fendaro.togezer.features.experiences

private class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) :
    Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
