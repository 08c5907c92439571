/*
 * Renders one member row in a lazy list and decides which actions it offers from the current user
 * id and the band's owner. Each action writes to state held by the caller. Opening the member
 * sheet sets fiche. Quitting only sets confirmerDepart, so the caller asks for confirmation first.
 * Removing hides the member at once through retires and shows them again if the server call fails.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ligne d'un membre : fiche, écrire, retirer (si propriétaire)
 * et quitter la bande.
 */
class MembreItemContent(
    private val items: List<MembreDeBande>,
    private val moi: String?,
    private val bande: BandeDuPanneau,
    private val onEcrire: (String) -> Unit,
    private val fiche: MutableState<MembreDeBande?>,
    private val retires: MutableState<Set<String>>,
    private val portee: CoroutineScope,
    private val confirmerDepart: MutableState<Boolean>,
) {
@Composable
operator fun invoke(scope: LazyItemScope, i: Int) {
    // i must be a valid index into items.
    val membre = items[i]
    val estMoi = membre.uid == moi
    // Only the owner may remove others, and never themself. A null moi disables removal even when
    // ownerUID is also null.
    val peutGerer =
        moi != null &&
            moi == bande.ownerUID &&
            membre.uid != moi
    // Le propriétaire ne peut plus quitter une bande en cours de dissolution.
    val peutQuitter = bande.dissolution == null || moi != bande.ownerUID

    LigneMembre(
        membre = membre,
        bande = bande,
        estMoi = estMoi,
        peutRetirer = peutGerer,
        peutQuitter = peutQuitter,
        onEcrire = remember(onEcrire, membre) { { onEcrire(membre.uid) } },
        onOuvrir = remember(fiche, membre) { { fiche.value = membre } },
        onRetirer = remember(retires, membre, portee, bande) { {
            // The uid is added before the call so the row disappears immediately.
            retires.value = retires.value + membre.uid
            portee.launch {
                if (!retirerDeLaBande(bande.id, membre.uid)) {
                    // On failure the uid is taken out of retires again, so the row reappears.
                    retires.value = retires.value - membre.uid
                }
            }
        } },
        onQuitter = remember(confirmerDepart) { { confirmerDepart.value = true } },
    )
}
}
