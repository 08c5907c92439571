package fr.fendaro.togezer.model

/**
 * Type de bloc d'un plan : icône, libellés FR/EN et ordre d'affichage.
 */
data class PlanBlocType(
    val id: String,
    val icon: String,
    val labelFR: String,
    val labelEN: String,
    val displayOrder: Int,
    val requiresEvent: Boolean = false
) {
    /**
     * isEN picks labelEN. False, the default case, picks labelFR.
     */
    fun label(isEN: Boolean): String = if (isEN) labelEN else labelFR
}
