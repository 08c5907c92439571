package fr.fendaro.togezer.features.config

/**
 * Typed deep-link destinations.
 */
sealed class DeepLink {
    /**
     * Destinations without parameters are data objects, giving one shared instance with readable
     * toString.
     */
    data object Profile : DeepLink()

    /** Fallback for links that match no known destination. */
    data object Unknown : DeepLink()

    data class CDC(val id: String) : DeepLink()
    data object Express : DeepLink()
    data class AgentCheckpoint(val workflowId: String) : DeepLink()
    /**
     * Both workflowId and uid are required, so a link missing either cannot be built as this
     * destination.
     */
    data class AgentRespond(val workflowId: String, val uid: String) : DeepLink()
    /**
     * proposalId is nullable, so a concierge link can arrive without a proposal and handlers must
     * accept null.
     */
    data class Concierge(val proposalId: String?) : DeepLink()

    data object Invitations : DeepLink()
    data class Trip(val id: String) : DeepLink()
    data class Event(val id: String) : DeepLink()

    /** `code` is the bande-liée invitation code. */
    data class BandeLien(val code: String) : DeepLink()
    data class Negotiation(val negotiationId: String) : DeepLink()

    data class JoinInvite(val token: String) : DeepLink()
    data class JoinReferral(val code: String) : DeepLink()
    data object Referral : DeepLink()

    data object Voice : DeepLink()

    data class Pulse(val id: String) : DeepLink()

    /** A happening, as its Instax print's replay link names it. */
    data class Happening(val id: String) : DeepLink()

    data class PublicEvent(val eventId: String) : DeepLink()

    data object Potes : DeepLink()
}
