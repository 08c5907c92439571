package fr.fendaro.togezer.features.invite

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold

// ─── Composants ───────────────────────────────────────────────────────────────

@Composable
private fun PeutEtreSection(modele: SelecteurDestinatairesModele) {
    // Spacing above the header separates this section from the list that comes before it.
    Spacer(modifier = Modifier.height(10.dp))
    EnteteSection(
        icone = Icons.Default.QuestionMark,
        couleurIcone = TogezerCyan,
        titre = stringResource(R.string.peut_etre_titre),
        sousTitre = stringResource(R.string.peut_etre_texte),
        nombre = modele.peutEtreNombre,
    )
}

/**
 * Section header for the contacts to invite; the subtitle depends on the invitation context and
 * the count is the size of sectionAInviter.
 */
@Composable
private fun LazyItemScope.InvitationItem(
    invitation: ContexteInvitation,
    modele: SelecteurDestinatairesModele,
) {
    Spacer(modifier = Modifier.height(10.dp))
    EnteteSection(
        icone = Icons.Default.AutoAwesome,
        couleurIcone = TogezerGold,
        titre = stringResource(R.string.selecteur_inviter_titre),
        sousTitre = stringResource(
            when (invitation) {
                // The when must stay exhaustive over ContexteInvitation so it can be used as an
                // expression; adding a subtype will not compile until it is given its own detail
                // string here.
                ContexteInvitation.Parrainage -> R.string.selecteur_inviter_detail_parrainage
                is ContexteInvitation.Bande -> R.string.selecteur_inviter_detail_bande
                is ContexteInvitation.Evenement -> R.string.selecteur_inviter_detail_evenement
            },
        ),
        nombre = modele.sectionAInviter.size,
    )
}

/** Affiche le nombre de contacts masqués et permet de tous les rétablir. */
@Composable
private fun LazyItemScope.RetablirMasquesItem(
    context: Context,
    masques: State<Set<String>>,
    compteur: MutableIntState,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, hence no content description; the text next to it carries the
        // meaning for accessibility.
        Icon(
            imageVector = Icons.Default.PersonRemove,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = OnSurfaceMuted,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The count comes from the masques state passed in, so it only reflects contacts restored
        // by the button once that state is recomputed.
        Text(
            text = stringResource(R.string.selecteur_masques_nombre, masques.value.size),
            modifier = Modifier.weight(1f),
            color = OnSurfaceMuted,
            fontSize = 12.sp,
        )
        // Re-enabling hidden contacts does not change the masques state this row reads, so the
        // counter is incremented to give callers a new value to key a reload on; without it the
        // list and the count would keep showing the contacts as hidden.
        TextButton(
            onClick = {
                ContactsMasques.retablirTout(context)
                compteur.intValue = compteur.intValue + 1
            },
            modifier = Modifier.testTag("SelecteurDestinataires.btn.retablirMasques"),
        ) {
            Text(
                text = stringResource(R.string.btn_retablir),
                color = TogezerGold,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
