/*
 * Turns a list index into a content type by applying contentType to the StatusExpiry at that
 * index.
 */
package fr.fendaro.togezer.features.status

@Suppress("OPT_IN_USAGE")
internal class UserStatusSheetItemsContentType(
    private val contentType: (StatusExpiry) -> Any?,
    private val items: List<StatusExpiry>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
