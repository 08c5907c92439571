package fr.fendaro.togezer.model.tchatgz

/** Calcul pur de l'audience d'une diffusion TchatGZ. */
object TchatGZDiffusion {
    /**
     * Membres de l'evenement : organisateur, co-organisateurs, participants et uid Firebase des participants,
     * sans uid vide ni doublon.
     */
    fun membresEvenement(
        organizerFirebaseUID: String?,
        coOrganizerUIDs: List<String> = emptyList(),
        participantUIDs: List<String> = emptyList(),
        firebaseUIDsDesParticipants: List<String> = emptyList(),
    ): List<String> =
        listOfNotNull(organizerFirebaseUID)
            .plus(coOrganizerUIDs)
            .plus(participantUIDs)
            .plus(firebaseUIDsDesParticipants)
            .filter { uid -> uid.isNotBlank() }
            .distinct()

    /** `null` quand l'audience ne peut pas etre determinee (uid courant vide ou membres inconnus). */
    fun audience(
        contexte: MessageContext,
        moi: String,
        membresConnus: List<String>?,
    ): List<String>? {
        // A blank current uid makes the audience undeterminable, so null is returned rather than a
        // list missing the sender.
        if (moi.isBlank()) return null
        val autres =
            when (contexte) {
                is MessageContext.Dm -> listOf(contexte.otherUID)
                // With no context the audience is the sender alone; only event-style contexts need
                // the known member list.
                MessageContext.None -> emptyList()
                else -> membresConnus ?: return null
            }
        // The sender always comes first; a blank other uid in a Dm is dropped, and duplicates keep
        // their first position.
        return (listOf(moi) + autres).filter { uid -> uid.isNotBlank() }.distinct()
    }
}
