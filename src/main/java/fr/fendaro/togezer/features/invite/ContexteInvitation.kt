package fr.fendaro.togezer.features.invite

/**
 * Le *contexte* d'une invitation : parrainage (sans contenant), bande ou événement.
 */
sealed class ContexteInvitation {

    /** Invitation au service, sans contenant. */
    data object Parrainage : ContexteInvitation()

    /** Invitation dans une **bande**. */
    data class Bande(val id: String) : ContexteInvitation()

    /**
     * Invitation dans un **événement**.
     * @param nouveau événement en cours de création.
     */
    data class Evenement(val id: String, val nouveau: Boolean = false) : ContexteInvitation()

    /** Type du contexte (`band` / `event`), ou null quand il n'y a pas de contenant (parrainage). */
    val contextType: String?
        get() = when (this) {
            /**
             * Parrainage has no container, so the type and id are both null and cle falls back to
             * "parrainage:-".
             */
            Parrainage -> null
            is Bande   -> "band"
            is Evenement -> "event"
        }

    /** Id du contenant, ou null quand il n'y a pas de contexte (parrainage). */
    val contextId: String?
        get() = when (this) {
            Parrainage -> null
            is Bande -> id
            is Evenement -> id
        }

    /** Clé du contexte : `type:id` (`parrainage:-` sans contexte). */
    val cle: String get() = "${contextType ?: "parrainage"}:${contextId ?: "-"}"
}
