/*
 * Turns an invitation's context type into the replies it offers, their canonical values, an RSVP
 * value and the label resource to show. Each method that depends on the context type goes through
 * estEvenement, so only the "event" type gets three choices, RSVP values and the event-specific
 * labels.
 */
package fr.fendaro.togezer.data.potes

import fr.fendaro.togezer.R

/**
 * Catalogue local des réponses proposées. 2 ou 3 réponses selon le
 * type : événement → refuser/peut-être/accepter ; sinon → refuser/accepter.
 * Les valeurs canoniques ne sont jamais localisées ; les libellés
 * affichés sont résolus par [libelle].
 */
object ReponsesInvitation {

    /**
     * The match is exact and case-sensitive, so null or any other string counts as a non-event.
     */
    fun estEvenement(contextType: String?): Boolean = contextType == "event"

    fun proposees(contextType: String?): List<ReponseProposee> = when {
        estEvenement(contextType) -> listOf(
            ReponseProposee.REFUSER, ReponseProposee.PEUT_ETRE, ReponseProposee.ACCEPTER
        )
        else -> listOf(ReponseProposee.REFUSER, ReponseProposee.ACCEPTER)
    }

    /**
     * PEUT_ETRE counts as accepting, so only REFUSER returns false.
     */
    fun accepte(r: ReponseProposee): Boolean = r != ReponseProposee.REFUSER

    /** Valeur canonique (jamais localisée) : ACCEPTER→yes, PEUT_ETRE→maybe, REFUSER→no. */
    fun valeur(r: ReponseProposee): String = when (r) {
        ReponseProposee.ACCEPTER -> "yes"
        ReponseProposee.PEUT_ETRE -> "maybe"
        ReponseProposee.REFUSER -> "no"
    }

    /** Inverse de [valeur]. */
    fun depuisValeur(valeur: String?): ReponseProposee? = when (valeur?.trim()?.lowercase()) {
        "yes" -> ReponseProposee.ACCEPTER
        "maybe" -> ReponseProposee.PEUT_ETRE
        "no" -> ReponseProposee.REFUSER
        else -> null
    }

    /**
     * The result is null for non-events and also for REFUSER: ("event", PEUT_ETRE) gives "maybe",
     * but ("event", REFUSER) gives null.
     */
    fun rsvp(contextType: String?, r: ReponseProposee): String? {
        if (!estEvenement(contextType)) return null
        return when (r) {
            ReponseProposee.ACCEPTER -> "yes"
            ReponseProposee.PEUT_ETRE -> "maybe"
            ReponseProposee.REFUSER -> null
        }
    }

    fun libelle(contextType: String?, r: ReponseProposee): Int = when (r) {
        ReponseProposee.ACCEPTER ->
            if (estEvenement(contextType)) R.string.inbox_invitation_oui
            else R.string.inbox_accepter
        // There is a single label whatever the context type, since only events offer this choice.
        ReponseProposee.PEUT_ETRE -> R.string.inbox_invitation_peut_etre_bouton
        ReponseProposee.REFUSER ->
            if (estEvenement(contextType)) R.string.inbox_invitation_non
            else R.string.inbox_refuser
    }
}
