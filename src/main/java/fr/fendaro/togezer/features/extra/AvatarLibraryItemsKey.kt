/*
 * Turns a per-row key function into an index-based key lookup over items.
 */
package fr.fendaro.togezer.features.extra

internal class AvatarLibraryItemsKey(
    private val key: (List<String>) -> Any,
    private val items: List<List<String>>
) : (Int) -> Any {
    override fun invoke(integer: Int): Any = key(items[integer])
}
