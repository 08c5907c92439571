package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.features.invite.Destinataire

// Default content type: every item shares the same (null) type.
object ContactsNoKey2 : (Pair<ContactUI, Destinataire>) -> Any? {
    /**
     * Every contact and recipient pair yields null, so all rows share one content type.
     */
    override fun invoke(item: Pair<ContactUI, Destinataire>) = null
}
