package fr.fendaro.togezer.data.events

import fr.fendaro.togezer.data.tchatgz.FiltreFil
import fr.fendaro.togezer.data.tchatgz.FiltreFilRegles
import fr.fendaro.togezer.model.tchatgz.MessageContext

/**
 * La messagerie d'un événement : chaque événement a sa propre conversation,
 * identifiée par l'identifiant de l'événement.
 */
object MessagerieEvenement {

    /** Le contexte de conversation de l'événement, ou `null` si l'identifiant est absent, vide ou refusé. */
    fun contexte(eventId: String?): MessageContext? {
        // Null and blank ids both give null, so no conversation is ever built for an event without
        // an identifier.
        eventId ?: return null
        if (eventId.isBlank()) return null

        // Any exception from building the context becomes null, so callers only see "no
        // conversation", never an error.
        return runCatching { MessageContext.conversationEvenement(eventId) }.getOrNull()
    }

    /** Le filtre de fil correspondant au contexte de l'événement. */
    fun filtre(eventId: String?): FiltreFil? = contexte(eventId)?.let(FiltreFilRegles::suivre)
}
