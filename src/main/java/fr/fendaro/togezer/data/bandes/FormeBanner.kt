package fr.fendaro.togezer.data.bandes

// La forme du banner d'invitation.
sealed interface FormeBanner {

    /** Aucune proposition : le banner invite. */
    object Invitation : FormeBanner

    /** Des propositions en attente, avec leur nombre. */
    data class Propositions(val nombre: Int) : FormeBanner

    /**
     * Both forms are always visible, so an empty list still shows the invitation.
     */
    val visible: Boolean get() = true

    companion object {
        /**
         * For example, three propositions give Propositions(3).
         */
        fun pour(propositions: List<PropositionBande>): FormeBanner =
            if (propositions.isEmpty()) Invitation else Propositions(propositions.size)
    }
}
