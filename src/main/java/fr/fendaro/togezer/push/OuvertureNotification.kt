package fr.fendaro.togezer.push

/** Destination ouverte par un tap sur une notification. */
sealed class OuvertureNotification {
    /**
     * Fallback for any unknown type, or for a response summary without a usable event id.
     */
    data object Aucune : OuvertureNotification()
    data object Invitation : OuvertureNotification()
    data class Evenement(val id: String) : OuvertureNotification()
}
