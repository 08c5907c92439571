package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.features.invite.Destinataire

// Maps a list index to the key of the item at that position.
class ContactsKeyLookup2(
    private val key: (Pair<ContactUI, Destinataire>) -> Any,
    private val items: List<Pair<ContactUI, Destinataire>>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key function sees the
     * whole pair, so keys must be unique per pair.
     */
    override fun invoke(index: Int) = key(items[index])
}
