/*
 * Turns an index into a list key by applying key to the StatusExpiry there.
 */
package fr.fendaro.togezer.features.status

@Suppress("OPT_IN_USAGE")
internal class UserStatusSheetItemsKey(
    private val key: (StatusExpiry) -> Any,
    private val items: List<StatusExpiry>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items.get(p1))
    }
}
