package fr.fendaro.togezer.data.potes

import fr.fendaro.togezer.model.tchatgz.MessageContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Demandes d'ouverture en attente : un événement, les invitations, une bande ou une conversation du tchat.
 */
object OuverturesDemandees {

    private val _evenement = MutableStateFlow<String?>(null)
    val evenement: StateFlow<String?> = _evenement.asStateFlow()

    private val _invitations = MutableStateFlow(false)
    val invitations: StateFlow<Boolean> = _invitations.asStateFlow()

    private val _bande = MutableStateFlow<String?>(null)
    val bande: StateFlow<String?> = _bande.asStateFlow()

    fun ouvrirEvenement(eventId: String?) {
        // A blank id is stored as null, so observers only ever see a usable id or nothing.
        _evenement.value = eventId?.takeIf { it.isNotBlank() }
    }

    fun evenementFerme() {
        _evenement.value = null
    }

    fun ouvrirBande(bandeId: String?) {
        _bande.value = bandeId?.takeIf { it.isNotBlank() }
    }

    fun bandeFermee() {
        _bande.value = null
    }

    private val _conversation = MutableStateFlow<MessageContext?>(null)
    val conversation: StateFlow<MessageContext?> = _conversation.asStateFlow()

    /** Ouvre le tchat sur la conversation [contexte] ; l'ancre neutre ouvre le fil entier. */
    fun ouvrirConversation(contexte: MessageContext?) {
        _conversation.value = contexte
    }

    fun conversationFermee() {
        _conversation.value = null
    }

    fun ouvrirInvitations() {
        _invitations.value = true
    }

    /**
     * Called once the invitations screen has opened, to consume the request so it does not fire
     * again.
     */
    fun invitationsOuvertes() {
        _invitations.value = false
    }

    /** Efface l'événement, les invitations et la conversation demandés. */
    fun oublier() {
        _evenement.value = null
        _conversation.value = null
        _invitations.value = false
    }
}
