/*
 * Adapts a per-row content-type function to an index lookup over items, as lazy lists request it.
 */
package fr.fendaro.togezer.features.extra

internal class AvatarLibraryItemsContentType(
    private val contentType: (List<String>) -> Any?,
    private val items: List<List<String>>
) : (Int) -> Any? {
    override fun invoke(integer: Int): Any? = contentType(items[integer])
}
