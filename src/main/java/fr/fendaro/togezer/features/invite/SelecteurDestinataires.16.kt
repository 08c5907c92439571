package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.Warning

// Row showing how an invitation reached its recipient: icon, name and delivery outcome.
@Composable
internal fun LigneResultat(invitation: ResultatInvitation) {
    // The when is exhaustive over IssueInvitation, so adding a new outcome fails compilation here
    // until it gets an icon, label and colour. Binding the subject as i is needed only for Echec,
    // whose raison is formatted into the failure label.
    val (icone, libelle, couleur) = when (val i = invitation.issue) {
        IssueInvitation.DansLApp -> Triple(
            Icons.Default.NotificationsActive,
            stringResource(R.string.selecteur_issue_dans_app),
            TogezerMint,
        )
        IssueInvitation.Sms -> Triple(
            Icons.Default.Sms,
            stringResource(R.string.selecteur_issue_sms),
            TogezerGold,
        )
        IssueInvitation.Email -> Triple(
            Icons.Default.Email,
            stringResource(R.string.selecteur_issue_email),
            TogezerCyan,
        )
        IssueInvitation.Lien -> Triple(
            Icons.Default.Link,
            stringResource(R.string.selecteur_issue_lien),
            OnSurfaceMuted,
        )
        is IssueInvitation.Echec -> Triple(
            Icons.Default.Error,
            stringResource(R.string.selecteur_issue_echec, i.raison),
            Warning,
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceDark)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("SelecteurDestinataires.row.resultat.${invitation.destinataire.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icone,
            contentDescription = null,
            tint = couleur,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f lets the text column take the space left after the fixed 20dp icon and 10dp
        // gap.
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the generic "unknown" label so the row never shows an
            // empty first line; ifBlank also catches whitespace-only names.
            Text(
                text = invitation.destinataire.nom.ifBlank { stringResource(R.string.selecteur_nom_inconnu) },
                color = OnBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The outcome label reuses the icon colour so both read as one status.
            Text(libelle, color = couleur, fontSize = 11.sp)
        }
    }
}
