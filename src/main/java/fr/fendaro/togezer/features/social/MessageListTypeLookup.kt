/*
 * Maps an index to contentType(items[index]); index must lie within items.
 */
package fr.fendaro.togezer.features.social

class MessageListTypeLookup(
    private val contentType: (MessageEntry) -> Any?,
    private val items: List<MessageEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
