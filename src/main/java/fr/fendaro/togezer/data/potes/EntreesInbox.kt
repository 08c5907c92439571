package fr.fendaro.togezer.data.potes

/**
 * Décisions d'affichage de la boîte de réception, EN FONCTION du type.
 *
 * Les champs bruts sont typés en `String` ; c'est ici qu'ils deviennent une intention
 * d'affichage. Aucune de ces fonctions ne lit `status`.
 */
object EntreesInbox {

    /**
     * The order of the branches matters: invitationARepondre wins over the type, so an entry with
     * that flag shows as an invitation whatever its type.
     */
    fun affichage(message: FirestoreInboxMessage): AffichageEntree = when {
        message.invitationARepondre -> AffichageEntree.INVITATION_A_REPONDRE
        message.type == "invite_answered" -> AffichageEntree.REPONSE_DONNEE
        message.type == "invite_responses" -> AffichageEntree.REPONSES_RECUES
        else -> AffichageEntree.ORDINAIRE
    }

    /**
     * Changer sa réponse. Ne vaut QUE pour une réponse déjà donnée, modifiable, et avec
     * son jeton.
     */
    fun peutChangerSaReponse(message: FirestoreInboxMessage): Boolean =
        affichage(message) == AffichageEntree.REPONSE_DONNEE &&
            message.peutChanger && !message.token.isNullOrBlank()

    /**
     * L'identifiant de l'événement si le tapotement doit l'ouvrir : un `contextId` non vide
     * avec `contextType == "event"`.
     */
    fun evenementOuvert(message: FirestoreInboxMessage): String? {
        // The local copy lets the smart cast after isNullOrBlank apply, since the property is read
        // only once.
        val contextId = message.contextId
        return if (!contextId.isNullOrBlank() && message.contextType == "event") contextId else null
    }

    /**
     * Sépare l'emoji en tête du titre. Le premier point de code est pris s'il tient sur deux
     * unités UTF-16 ou s'il est un « symbole autre ».
     *
     * @return l'emoji (ou null) et le titre sans lui.
     */
    fun emojiEtTitre(titre: String): Pair<String?, String> {
        val debut = titre.trimStart()
        // A blank title returns the original string as is, leading spaces included.
        if (debut.isEmpty()) return null to titre
        val point = debut.codePointAt(0)
        val taille = Character.charCount(point)
        // A surrogate pair (for example 😀) is always taken, even if it is not a symbol; a
        // single-unit symbol such as ☀ is taken too. A variation selector or joiner that follows
        // stays in the title.
        if (taille != 2 && Character.getType(point) != Character.OTHER_SYMBOL.toInt()) {
            return null to titre
        }
        val emoji = debut.substring(0, taille)
        // The title keeps its trailing spaces; only the spaces after the emoji are trimmed.
        return emoji to debut.substring(taille).trimStart()
    }
}
