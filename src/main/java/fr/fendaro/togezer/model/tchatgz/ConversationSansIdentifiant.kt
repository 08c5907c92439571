package fr.fendaro.togezer.model.tchatgz

/**
 * Refus d'un contexte de conversation sans identifiant de document.
 */
class ConversationSansIdentifiant(
    /** Le contexte refusé. */
    contexte: String,
) : IllegalArgumentException("$contexte sans identifiant de document")
