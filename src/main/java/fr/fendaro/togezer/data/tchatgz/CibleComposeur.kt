package fr.fendaro.togezer.data.tchatgz

/**
 * Cible du composeur, déduite des destinataires choisis.
 */
sealed class CibleComposeur {
    /** Rien : aucun destinataire autre que l'utilisateur. */
    object Aucune : CibleComposeur()

    /** Un message direct vers un seul ami. */
    data class MessageDirect(val uid: String) : CibleComposeur()

    /** Un groupe : plusieurs destinataires. */
    data class Groupe(val uids: List<String>) : CibleComposeur()
}
