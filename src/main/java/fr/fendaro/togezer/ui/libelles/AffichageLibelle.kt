package fr.fendaro.togezer.ui.libelles

/**
 * Affichage calculé pour un onglet dans sa part attribuée.
 *
 * - [EmojiEtLibelle] : l'emoji et le nom complet tiennent dans la part.
 * - [LibelleSeul]    : assez de place pour le nom, pas pour nom + emoji.
 *   On garde le texte et on jette l'emoji.
 * - [LibelleReduit]  : le nom avec [echelle] appliquée au style de base.
 */
sealed class AffichageLibelle {
    /** Vrai seulement quand l'emoji est montré avec le libellé. */
    val montreLEmoji: Boolean get() = this is EmojiEtLibelle

    /** Toujours porteur d'un libellé. */
    val porteUnLibelle: Boolean get() = true

    /** Facteur multiplicatif sur la taille de police de base (1.0 hors réduction). */
    val echelle: Float get() = (this as? LibelleReduit)?.facteur ?: 1f

    /**
     * Chosen only when the part holds padding, label and emoji. A reduced scale is never combined
     * with the emoji.
     */
    object EmojiEtLibelle : AffichageLibelle()

    /**
     * Also used for a zero-width label, since there is nothing to shrink.
     */
    object LibelleSeul : AffichageLibelle()

    /** [facteur] ∈ \[plancher, 1.0\]. */
    data class LibelleReduit(val facteur: Float) : AffichageLibelle()
}
