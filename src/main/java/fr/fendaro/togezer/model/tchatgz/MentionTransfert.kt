package fr.fendaro.togezer.model.tchatgz

/**
 * Choix de l'auteur pour le transfert d'un message vers un autre canal.
 */
enum class MentionTransfert {
    /** Sans mention. */
    AUCUNE,
    /** Sans mention de la source. */
    SANS_SOURCE,
    /** Mention @ de l'auteur d'origine uniquement. */
    AUTEUR,
    /** Mention @ du canal source uniquement. */
    CANAL,
    /** Mention @ de l'auteur d'origine et du canal source. */
    AUTEUR_ET_CANAL
}
