package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.features.invite.Destinataire

// Maps a list index to the content type of the item at that position.
class ContactsTypeLookup2(
    private val contentType: (Pair<ContactUI, Destinataire>) -> Any?,
    private val items: List<Pair<ContactUI, Destinataire>>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the type function sees the whole contact and recipient pair, so
     * equal results allow reuse.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
