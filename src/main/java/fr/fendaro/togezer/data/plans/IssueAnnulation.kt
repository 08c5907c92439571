package fr.fendaro.togezer.data.plans

/**
 * Issue possible d'une annulation.
 */
enum class IssueAnnulation {
    /**
     * Four outcomes of a cancellation; the names alone separate partial cases from full success
     * and failure.
     */
    FAIT,
    ECHEC,
    SUSPENDU_SANS_PREVENIR,
    PREVENUS_NON_SUPPRIME,
}
