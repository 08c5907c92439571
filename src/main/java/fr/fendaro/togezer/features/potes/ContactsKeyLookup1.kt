package fr.fendaro.togezer.features.potes

// Maps a list index to the key of the item at that position.
class ContactsKeyLookup1(
    private val key: (ContactUI) -> Any,
    private val items: List<ContactUI>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; keys must stay unique across
     * the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
