package fr.fendaro.togezer.data.tchatgz

import fr.fendaro.togezer.model.tchatgz.MessageContext

// Conversation de groupe : participants, gestionnaires, createur et bande eventuelle
data class ConversationGroupe(
    val id: String,
    val nom: String?,
    val participantUIDs: List<String>,
    val gestionnaireUIDs: List<String>,
    val createdByUID: String?,
    val bandeId: String?,
    val dissoute: Boolean = false,
) {
    // MessageContext correspondant ; null si sa construction echoue
    val contexte: MessageContext?
        get() = runCatching { MessageContext.conversationGroupe(id) }.getOrNull()

    // Une conversation est dite "promue" uniquement si le champ nom est renseigne non-vide.
    val promue: Boolean get() = nom != null && !nom.isBlank()

    /**
     * A null uid is never a manager; the creator counts as manager even when absent from
     * gestionnaireUIDs, so both lists must be checked.
     */
    fun estGestionnaire(uid: String?): Boolean =
        uid != null && (uid == createdByUID || uid in gestionnaireUIDs)
}
