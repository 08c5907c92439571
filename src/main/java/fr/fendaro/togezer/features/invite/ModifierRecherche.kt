package fr.fendaro.togezer.features.invite

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.RefusTrouvable
import fr.fendaro.togezer.data.trouvable.Trouvable
import kotlinx.coroutines.delay

/** Attend la fin de la saisie puis interroge le serveur ; le reste n'est que le rendu de ces résultats. */
suspend fun SelecteurDestinatairesModele.rechercheServeur(terme: String) {
    delay(450L)
    val reponse = Trouvable.rechercher(terme)
    // Drops this response if the trimmed input no longer matches the searched term.
    if (recherche.trim() != terme) return // saisie modifiée pendant l'appel
    val ids = reponse.getOrNull()
    if (ids != null) {
        // An existing contact with the same uid is reused before a new recipient is built from the
        // account.
        resultatsServeur = ids.map { serveur -> carnet.firstOrNull { it.uid == serveur.uid } ?: Destinataire.depuisCompte(serveur) }
    } else {
        resultatsServeur = emptyList() // un résultat valide périmé ne reste jamais affiché
        // A non-RefusTrouvable failure has no code and gets the unavailable message.
        val code = (reponse.exceptionOrNull() as? RefusTrouvable)?.code
        erreurRecherche = ctx.getString(
            if (code == 429) R.string.selecteur_recherche_trop else R.string.selecteur_recherche_indisponible
        )
    }
    // Reset only after the answer is applied, so a superseded call never clears it.
    rechercheEnCours = false
    recalculer()
}
