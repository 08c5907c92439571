/*
 * Maps an index to key(items[index]); index must lie within items.
 */
package fr.fendaro.togezer.features.social

class GroupListKeyLookup(
    private val key: (GroupEntry) -> Any,
    private val items: List<GroupEntry>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
