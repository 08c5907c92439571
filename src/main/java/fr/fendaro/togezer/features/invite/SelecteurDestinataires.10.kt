package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerGold

/**
 * Lists the invite candidates, then the direct-entry row, then an empty-state message when nothing
 * else would show.
 */
internal fun LazyListScope.sectionAInviter(
    modele: SelecteurDestinatairesModele,
    onRetirer: (Destinataire) -> Unit,
    onSaisie: (SelecteurDestinatairesModele.SaisieDirecte) -> Unit,
) {
    items(
        items = modele.sectionAInviter,
        key = { "i.${it.id}" },
    ) { destinataire ->
        Ligne(modele, destinataire, onRetirer)
    }

    // The direct-entry row is only added when the typed text parsed as a phone number or an email;
    // it is placed after the matching contacts.
    modele.saisieDirecte?.let { directe ->
        item(key = "i.saisie") {
            // Keyed on both the callback and the typed entry, so the tap always sends the current
            // entry instead of one captured earlier.
            val tap = remember(onSaisie, directe) {
                { onSaisie(directe) }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(SurfaceDark)
                    .clickable(onClick = tap)
                    .padding(12.dp)
                    .testTag("SelecteurDestinataires.btn.saisieDirecte"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(TogezerGold.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (directe.estTelephone) Icons.Default.Sms else Icons.Default.Email,
                        contentDescription = null,
                        tint = TogezerGold, modifier = Modifier.size(18.dp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.selecteur_saisie_inviter, directe.valeur),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = OnBackground,
                    )
                    Text(
                        stringResource(if (directe.estTelephone) R.string.selecteur_saisie_par_sms else R.string.selecteur_saisie_par_email),
                        fontSize = 11.sp, color = OnSurfaceMuted,
                    )
                }
                Icon(Icons.Default.AddCircle, contentDescription = null, tint = TogezerGold)
            }
        }
    }

    // Nothing to show at all: explain why, unless the Togezer contacts are still loading.
    if (modele.sectionAInviter.isEmpty() && modele.saisieDirecte == null && modele.sectionPeutEtre.isEmpty()) {
        // Trimmed so a query of only spaces counts as no search; the trimmed text is also the
        // argument passed to the chosen string.
        val recherche = modele.recherche.trim()
        // Precedence matters: an active search wins over every contact state, so "no result" shows
        // even while contacts are loading or the address book is refused.
        val message: Int? = when {
            recherche.isNotEmpty() -> R.string.selecteur_inviter_aucun_resultat
            // A null message adds no item, which keeps the list blank instead of showing a
            // misleading empty text before the contacts arrive.
            modele.etatTogezer == SelecteurDestinatairesModele.EtatTogezer.Chargement -> null
            modele.etatTogezer == SelecteurDestinatairesModele.EtatTogezer.CarnetRefuse ||
                modele.etatTogezer == SelecteurDestinatairesModele.EtatTogezer.CarnetVide ->
                R.string.selecteur_inviter_sans_carnet

            else -> R.string.selecteur_inviter_tous_sur_togezer
        }
        message?.let { texte ->
            item(key = "i.vide") {
                Text(
                    stringResource(texte, recherche),
                    fontSize = 13.sp, color = OnSurfaceMuted,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                )
            }
        }
    }
}
