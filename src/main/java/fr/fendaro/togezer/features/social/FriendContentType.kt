/*
 * Turns a list index into a content type by passing the item at that index to the supplied
 * per-item lambda.
 */
package fr.fendaro.togezer.features.social

public class FriendContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<@kotlin.jvm.JvmSuppressWildcards Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        return this.invokeimpl(p1)
    }

    fun invokeimpl(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
