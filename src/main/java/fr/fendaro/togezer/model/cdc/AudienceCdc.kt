package fr.fendaro.togezer.model.cdc

/**
 * Audience d'un doc CDC.
 *
 * L'auteur est TOUJOURS inclus dans l'audience, puis, selon la visibilité,
 * les destinataires listés dans `destinataires`.
 *
 *   - visibilité `contacts`, `bandes`, `group`, `selected` : `[auteur] +
 *     destinataires`, sans doublon et sans UID vide.
 *   - toute autre visibilité (`private`…) : l'audience se limite à l'auteur,
 *     même si `destinataires` est renseigné.
 *   - `auteur` vide : renvoie `null`, l'audience ne peut pas être calculée
 *     sans auteur identifié.
 */
fun audienceCdc(
    visibilite: String,
    auteur: String,
    destinataires: List<String>,
): List<String>? {
    // An empty author gives null rather than an empty list, so callers can tell "cannot compute"
    // from "nobody".
    if (auteur.isEmpty()) return null
    val sharedWithVisibilities = setOf("contacts", "bandes", "group", "selected")
    val audience = mutableListOf(auteur)
    if (visibilite in sharedWithVisibilities) {
        for (uid in destinataires) {
            // The author is added first and always stays first; later UIDs keep their order of
            // first appearance, and an empty UID or a repeat of the author is skipped.
            if (uid.isNotEmpty() && !audience.contains(uid)) audience.add(uid)
        }
    }
    return audience
}
