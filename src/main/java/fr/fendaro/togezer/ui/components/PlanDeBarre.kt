package fr.fendaro.togezer.ui.components

/**
 * Résultat du calcul : quoi afficher et quelle taille.
 * [replies] = boutons déplacés dans le menu hamburger.
 * [echelle]  = contraction commune appliquée à toute la barre.
 */
data class PlanDeBarre(
    val echelle: Float,
    val replies: Set<ElementBarre>
) {
    val menuVisible get() = replies.isNotEmpty()   // le hamburger n'apparaît que s'il y a des replis
    /**
     * An element is shown in the bar only while it is absent from the set folded into the
     * hamburger menu.
     */
    fun visible(e: ElementBarre) = e !in replies
}
