package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.components.Macaron
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

@Composable
internal fun Ligne(
    modele: SelecteurDestinatairesModele,
    destinataire: Destinataire,
    onRetirer: (Destinataire) -> Unit,
) {
    val estSelectionne = modele.estSelectionne(destinataire)
    val dejaLa = modele.dejaLa(destinataire)
    // Menu state is remembered per row, so each row tracks its own open menu.
    var menuOuvert by remember { mutableStateOf(false) }
    Box {
        // A row is clickable unless the recipient is already present and has no contact
        // identifier; such a row still allows a long press, and a tap calls basculer on it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (estSelectionne) TogezerMint.copy(alpha = 0.12f) else SurfaceDark)
                .combinedClickable(
                    enabled = !dejaLa || destinataire.contactIdentifier != null,
                    // A long press opens the row's menu.
                    onLongClick = { if (destinataire.contactIdentifier != null) menuOuvert = true },
                    onClick = { modele.basculer(destinataire) },
                )
                .padding(12.dp)
                .testTag("SelecteurDestinataires.row." + destinataire.id),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Semantics are cleared so accessibility services skip the avatar; the name text
            // carries the row's meaning.
            Box(modifier = Modifier.clearAndSetSemantics {}) {
                Avatar(destinataire)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A blank name falls back to a placeholder string, so the row never shows an
                    // empty title.
                    Text(
                        text = destinataire.nom.ifBlank { stringResource(R.string.selecteur_nom_inconnu) },
                        modifier = Modifier.weight(1f),
                        color = OnBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Macaron(destinataire.macarons)
                }
                Spacer(Modifier.height(2.dp))
                val telephone = destinataire.telephone
                val email = destinataire.email
                when {
                    // Branch order sets which detail shows: in-app first, then email when
                    // ressemblance is set, then phone, then email. With ressemblance null and both
                    // phone and email set, the SMS line wins; with none of these, no detail line
                    // is drawn.
                    destinataire.surTogezer -> Detail(
                        Icons.Filled.NotificationsActive,
                        stringResource(R.string.selecteur_ligne_dans_app),
                        TogezerMint,
                    )
                    destinataire.ressemblance != null && email != null -> Detail(
                        Icons.Filled.Email,
                        stringResource(R.string.selecteur_ligne_email, email),
                        OnSurfaceMuted,
                    )
                    telephone != null -> Detail(
                        Icons.Filled.Sms,
                        stringResource(R.string.selecteur_ligne_sms, telephone),
                        OnSurfaceMuted,
                    )
                    email != null -> Detail(
                        Icons.Filled.Email,
                        stringResource(R.string.selecteur_ligne_email, email),
                        OnSurfaceMuted,
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            // An already-present recipient shows a label in place of the selection icon; the label
            // depends on the invitation context.
            if (dejaLa) {
                Text(
                    text = stringResource(
                        when (modele.contexte) {
                            is ContexteInvitation.Bande -> R.string.selecteur_deja_membre
                            is ContexteInvitation.Evenement -> R.string.selecteur_deja_invite
                            // Parrainage is matched as a single value, the other two by type; the
                            // when has no else, so a new ContexteInvitation case must be handled
                            // here.
                            ContexteInvitation.Parrainage -> R.string.selecteur_toi
                        }
                    ),
                    color = OnSurfaceMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                // The icon is decorative; contentDescription is null and the row's state is shown
                // by colour and shape.
                Icon(
                    if (estSelectionne) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (estSelectionne) TogezerMint else OnSurfaceMuted,
                )
            }
        }
        // Only a long press on a row with a contactIdentifier sets menuOuvert, so rows without one
        // never show the menu.
        DropdownMenu(
            expanded = menuOuvert,
            onDismissRequest = { menuOuvert = false },
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.selecteur_retirer)) },
                onClick = {
                    menuOuvert = false
                    onRetirer(destinataire)
                },
            )
        }
    }
}

/**
 * A search icon is shown when there is query text, a keyboard icon when the text is empty.
 */
@Composable
private fun EnteteSection(texte: String, ressource: Int) = Message(
    if (texte.isNotEmpty()) Icons.Filled.Search else Icons.Filled.Keyboard,
    TogezerGold,
    stringResource(ressource),
    null,
)

private fun saisieDirecte(
    onSaisie: (SelecteurDestinatairesModele.SaisieDirecte) -> Unit,
    directe: SelecteurDestinatairesModele.SaisieDirecte,
) = onSaisie(directe)
