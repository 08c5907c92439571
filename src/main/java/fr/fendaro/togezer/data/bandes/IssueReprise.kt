package fr.fendaro.togezer.data.bandes

/**
 * Résultat d'un scan « Reprendre le pilotage ».
 */
enum class IssueReprise {
    /** La reprise a réussi. */
    REPRISE,
    /** Rien à reprendre : déjà repris. */
    DEJA_REPRISE,
    /** Trop tard pour reprendre. */
    TROP_TARD,
    /** Plus de dissolution à reprendre. */
    PLUS_DE_DISSOLUTION,
    /**
     * Any outcome not covered by the cases above.
     */
    ECHEC,
}
