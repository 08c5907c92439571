/*
 * Describes a quick-message target by its id, name and, for a band, member count.
 */
package fr.fendaro.togezer.features.messaging

// ── Destinataire d'un message rapide ──────────────────────────────────
sealed class QuickMessageDest {
    data class Contact(val uid: String, val name: String) : QuickMessageDest()
    data class Band(val groupId: String, val name: String, val memberCount: Int = 0) : QuickMessageDest()
}
