package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.ui.res.stringResource
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.Warning

// Togezer recipients section of the list: the rows, the search messages and
// the status messages.
internal fun LazyListScope.sectionTogezer(
    modele: SelecteurDestinatairesModele,
    onRetirer: (Destinataire) -> Unit,
    onReessayer: () -> Unit,
    onReglages: () -> Unit,
) {
    // Keys are prefixed with "t." so they stay distinct from keys used by other sections of the
    // same list.
    items(modele.sectionTogezer, key = { d -> "t.${d.id}" }) { destinataire ->
        Ligne(modele, destinataire, onRetirer)
    }
    modele.erreurRecherche?.let { msg ->
        item(key = "t.erreurRecherche") {
            Message(Icons.Default.Warning, Warning, msg, null)
        }
    }
    val rechercheTogezer = modele.recherche.trim()
    if (modele.sectionTogezer.isEmpty()) {
        if (rechercheTogezer.isEmpty()) {
            item(key = "t.vide") {
                EtatVideTogezer(modele, onReessayer, onReglages)
            }
        } else if (!modele.rechercheEnCours && modele.erreurRecherche == null) {
            item(key = "t.recherche") {
                // Searches under three characters (after trimming) get a "too short" hint instead
                // of a "nobody found" result.
                if (rechercheTogezer.length < 3) {
                    Message(Icons.Default.Search, TogezerMint, stringResource(R.string.selecteur_recherche_trop_court), null)
                } else {
                    Message(
                        Icons.Default.Search,
                        TogezerMint,
                        stringResource(R.string.selecteur_recherche_personne, rechercheTogezer),
                        if (modele.saisieDirecte != null) stringResource(R.string.selecteur_recherche_inviter_quand_meme) else null,
                    )
                }
            }
        }
    } else {
        // The partial-verification notice appears only while the search is empty and at least one
        // row exists; once the user types, the rows are search results and the notice is dropped.
        val pasEncoreDeRecherche = rechercheTogezer.isEmpty()
        (modele.etatTogezer as? SelecteurDestinatairesModele.EtatTogezer.VerificationImpossible)
            ?.let { verification ->
                if (pasEncoreDeRecherche) {
                    item(key = "t.partiel") {
                        Message(
                            Icons.Default.WifiOff,
                            TogezerGold,
                            stringResource(R.string.selecteur_togezer_impossible_partiel),
                            verification.raison,
                            stringResource(R.string.selecteur_reessayer) to onReessayer,
                        )
                    }
                }
            }
    }
}
