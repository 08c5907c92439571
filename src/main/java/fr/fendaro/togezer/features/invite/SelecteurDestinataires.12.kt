package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.OnBackground

@Composable
private fun RetirerMenuItem(
    destinataire: Destinataire,
    onRetirer: (Destinataire) -> Unit,
    menuOuvert: MutableState<Boolean>,
) {
    // Closes the menu before calling onRetirer, so the menu does not stay open while the recipient
    // is removed from the list.
    DropdownMenuItem(
        text = { Text("Retirer de l'événement") },
        onClick = {
            menuOuvert.value = false
            onRetirer(destinataire)
        },
        leadingIcon = {
            Icon(
                Icons.Default.PersonRemove,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        modifier = Modifier.testTag("SelecteurDestinataires.menu.retirer.${destinataire.id}"),
    )
}

@Composable
internal fun Detail(
    icon: ImageVector,
    texte: String,
    teinte: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = teinte,
        )
        Spacer(Modifier.width(4.dp))
        // One line with an ellipsis keeps a long detail from pushing the row taller.
        Text(
            text = texte,
            fontSize = 11.sp,
            color = teinte,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun Avatar(destinataire: Destinataire) {
    // Mint marks a recipient who is on Togezer and gold one who is not; the same tint colours the
    // avatar's background or accent.
    val teinte = if (destinataire.surTogezer) TogezerMint else TogezerGold
    if (destinataire.photoUri != null) {
        // Initials stay underneath while the photo loads or if it fails
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(teinte.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn first so the photo, added after it in the same Box, paints over the initials
            // once it loads.
            Text(
                text = destinataire.initiales,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = OnBackground,
            )
            // Fills and clips to the same circle as the Box; Crop fills the circle without
            // stretching non-square photos.
            AsyncImage(
                model = destinataire.photoUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // With no photo the avatar is built from uid and nom; the size stays 40.dp to match the
        // photo branch.
        AvatarUID(
            uid = destinataire.uid,
            nomConnu = destinataire.nom,
            taille = 40.dp,
            couleur = teinte,
        )
    }
}
