package fr.fendaro.togezer.features.potes

import android.content.Context
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.potes.CleRetour
import fr.fendaro.togezer.data.potes.FirestoreInboxMessage
import fr.fendaro.togezer.data.potes.PhraseRetours

/**
 * Le début de la phrase d'une carte de retour, construite avec les chaînes de
 * l'appareil à partir des champs `repondants` et `contextName` du message,
 * via la logique partagée [PhraseRetours].
 *
 * Renvoie [repliServeur] quand la phrase obtenue est vide.
 */
fun titreCarteReponse(
    ctx: Context,
    message: FirestoreInboxMessage,
    repliServeur: String,
): String {
    // Le lieu n'est nommé que pour une bande.
    val lieu = message.contextName?.takeIf { it.isNotBlank() && message.contextType == "band" }
    // Each key picks one device string; unused placeholders simply ignore the extra arguments
    // passed.
    val phrase = PhraseRetours.phrase(message.repondants, lieu) { cle, nom, lieu, nb ->
        val n1 = nom.getOrElse(0) { "" }
        val n2 = nom.getOrElse(1) { "" }
        when (cle) {
            CleRetour.VERBE_ACCEPTE -> ctx.getString(R.string.retours_verbe_accepte, n1)
            CleRetour.VERBE_PEUT_ETRE -> ctx.getString(R.string.retours_verbe_peut_etre, n1)
            CleRetour.VERBE_REFUSE -> ctx.getString(R.string.retours_verbe_refuse, n1)
            CleRetour.VERBE_REPONDU -> ctx.getString(R.string.retours_verbe_repondu, n1)
            CleRetour.REPONDANTS_DEUX -> ctx.getString(R.string.retours_repondants_deux, n1, n2)
            CleRetour.REPONDANTS_PLUS_UN ->
                ctx.getString(R.string.retours_repondants_plus_un, n1, n2)
            CleRetour.REPONDANTS_PLUSIEURS ->
                ctx.getString(R.string.retours_repondants_plusieurs, n1, n2, nb)
            // The join strings take the place name, which stays null outside a band or when blank.
            CleRetour.REJOINT_UN -> ctx.getString(R.string.retours_rejoint_un, n1, lieu)
            CleRetour.REJOINT_DEUX -> ctx.getString(R.string.retours_rejoint_deux, n1, n2, lieu)
            CleRetour.REJOINT_PLUS_UN ->
                ctx.getString(R.string.retours_rejoint_plus_un, n1, n2, lieu)
            CleRetour.REJOINT_PLUSIEURS ->
                ctx.getString(R.string.retours_rejoint_plusieurs, n1, n2, lieu, nb)
        }
    }
    // A blank phrase, for instance with no respondents, falls back to the server text.
    return phrase.ifBlank { repliServeur }
}
