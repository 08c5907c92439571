/*
 * Renders one LignePeutEtre row for a given lazy-list index, feeding it per-contact status that is
 * looked up by the contact's id in the issue map and in the in-progress set.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.components.compose

import fr.fendaro.togezer.features.invite.Destinataire
import fr.fendaro.togezer.features.invite.IssueInvitation

class ContactsPeutEtreItem(
    private val items: List<Pair<ContactUI, Destinataire>>,
    private val issuesPeutEtre: Map<String, IssueInvitation?>,
    private val peutEtreEnCours: Set<String>,
    private val onInviterPeutEtre: (Destinataire) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The index must lie within items; the pair is split into the contact and its
        // destinataire.
        val (ui, dest) = items[index]
        composer.compose {
        // An id absent from issuesPeutEtre yields a null issue, and the invite callback captures
        // this row's dest.
        LignePeutEtre(
            contact = ui,
            destinataire = dest,
            issue = issuesPeutEtre[ui.id],
            enCours = ui.id in peutEtreEnCours,
            modifier = Modifier.padding(horizontal = 16.dp),
            onInviter = { onInviterPeutEtre(dest) },
        )
        }
    }
}
