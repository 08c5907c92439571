package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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

// Info message row with an icon, a title, an optional text and an optional action.
@Composable
internal fun Message(
    icone: ImageVector,
    couleur: Color,
    titre: String,
    texte: String?,
    action: Pair<String, () -> Unit>? = null,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the 8% tint of couleur stays inside the rounded corners, and
    // padding comes last so the tint also covers the 12dp inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(couleur.copy(alpha = 0.08f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icone, contentDescription = null, tint = couleur, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(10.dp))
        // The weight lets the column take only the width left after the icon and spacer, so long
        // titles wrap instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(titre, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = OnBackground)
            // The spacer sits inside the null check, so a row without text has no stray 4dp gap
            // under the title.
            if (texte != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(texte, fontSize = 12.sp, color = OnSurfaceMuted)
            }
            if (action != null) {
                // Padding is applied before clickable, so the 6dp above the label is not part of
                // the touch area.
                Text(
                    action.first,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = couleur,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clickable { action.second() }
                        .testTag("SelecteurMessage.btn.action"),
                )
            }
        }
    }
}
