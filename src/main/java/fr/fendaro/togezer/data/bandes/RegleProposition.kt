package fr.fendaro.togezer.data.bandes

/**
 * Filtre des propositions à afficher.
 *
 * Entrées : `propositions` reçues, `ecartees` mémorisées pour cette session.
 * Sortie : la même liste, les écartées en moins.
 */
object RegleProposition {

    /**
     * Keeps the input order. With an empty set, every proposition is returned.
     */
    fun visibles(
        propositions: List<PropositionBande>,
        ecartees: Set<String>,
    ): List<PropositionBande> = propositions.filter { it.cle !in ecartees }
}
