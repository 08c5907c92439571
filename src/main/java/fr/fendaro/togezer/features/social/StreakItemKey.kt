/*
 * Maps a list index to the key the supplied lambda returns for the item at that index; the key is
 * never null.
 */
package fr.fendaro.togezer.features.social

public class StreakItemKey(
    private val key: (Any?) -> Any,
    private val items: List<@kotlin.jvm.JvmSuppressWildcards Any?>
) : kotlin.jvm.functions.Function1<Int, Any> {

    override fun invoke(p1: Int): Any {
        return this.invokeimpl(p1)
    }

    fun invokeimpl(index: Int): Any {
        return key.invoke(items[index])
    }
}
