package fr.fendaro.togezer.data.bandes

// La forme de l'inbox d'invitation, selon le nombre de propositions.
sealed interface FormeInbox {
    /** Aucune proposition. */
    object Aucune : FormeInbox

    /** Plusieurs propositions, avec leur nombre. */
    data class Plusieurs(val nombre: Int) : FormeInbox

    /** Une seule proposition. */
    data class Unique(val proposition: PropositionBande) : FormeInbox

    /** Le nombre de cartes affichées : une seule pour une proposition unique. */
    val cartes: Int get() = when (this) {
        is Aucune -> 0
        is Plusieurs -> 0
        is Unique -> 1
    }

    /** Vrai dès qu'il y a au moins une proposition. */
    val porteQuelqueChose: Boolean get() = this !is Aucune

    companion object {
        /** Déduit la forme depuis la liste des propositions. */
        fun pour(propositions: List<PropositionBande>): FormeInbox = when (propositions.size) {
            // Plusieurs shows no single card (cartes is 0), yet porteQuelqueChose is true.
            0 -> Aucune
            // Only a single proposition is kept as an item. Two or more keep just the count, so
            // four give Plusieurs(4).
            1 -> Unique(propositions[0])
            else -> Plusieurs(propositions.size)
        }
    }
}
