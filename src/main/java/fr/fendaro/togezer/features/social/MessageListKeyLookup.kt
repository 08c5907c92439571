/*
 * Maps an index to key(items[index]); the index must lie within items.
 */
package fr.fendaro.togezer.features.social

class MessageListKeyLookup(
    private val key: (MessageEntry) -> Any,
    private val items: List<MessageEntry>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
