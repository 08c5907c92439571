package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/** En-tête de section (icône + libellé, compteur, détail, note et lien optionnels). */
@Composable
private fun EnteteSection(
    icone: ImageVector,
    couleur: Color,
    titre: String,
    detail: String,
    nombre: Int,
    note: String? = null,
    lienNote: String? = null,
    onLienNote: () -> Unit = {}
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon gets no content description, so screen readers announce only the title text
            // beside it.
            Icon(icone, null, Modifier.size(14.dp), tint = couleur)
            Spacer(Modifier.width(6.dp))
            Text(titre, color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            // The count badge is hidden for zero and for negative values, so an empty section
            // shows the title alone rather than a "0" bubble.
            if (nombre > 0) {
                Spacer(Modifier.width(6.dp))
                // The badge reuses the section colour twice: full opacity for the digits, 15%
                // alpha for the circular background.
                Text(
                    nombre.toString(),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(couleur.copy(alpha = 0.15f))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = couleur, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        Text(detail, color = OnSurfaceMuted, fontSize = 11.sp)
        // The note and its 4.dp gap are both skipped when null, so a section without a note keeps
        // only the 3.dp spacing under the title.
        if (note != null) {
            Spacer(Modifier.height(4.dp))
            Text(note, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        // The link is independent of the note: it renders whenever lienNote is non-null, even with
        // no note above it, and only this text is clickable.
        if (lienNote != null) {
            Text(
                text = lienNote,
                color = TogezerMint,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clickable(onClick = onLienNote)
                    // repère e2e du lien de la section
                    .testTag("SelecteurDestinataires.btn.esTuTrouvable")
            )
        }
    }
}
