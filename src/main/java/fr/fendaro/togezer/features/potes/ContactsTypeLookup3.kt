package fr.fendaro.togezer.features.potes

// Maps a list index to the content type of the item at that position.
class ContactsTypeLookup3(
    private val contentType: (ContactUI) -> Any?,
    private val items: List<ContactUI>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; rows returning equal types may reuse each other's composition.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
