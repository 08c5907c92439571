/*
 * Groups composable lambdas for the coup de cœur screens: icons, labels, a header row, a photo
 * button and a list spacer. Text comes from string resources through stringResource, so it is
 * resolved each time a lambda is composed and follows the current configuration. Most lambdas take
 * no receiver, but editerText and retirerText run in RowScope and spacerItem runs in
 * LazyItemScope, so they can go straight into slots that expect those receivers.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.components.FonctionAide
import fr.fendaro.togezer.ui.components.InfoFonction
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerPink

object CoupDeCoeurSingletons {
    /**
     * The resource string doubles as the icon's accessibility description. No tint is set, so Icon
     * falls back to its default content color.
     */
    val composerAvanceIcon: @Composable () -> Unit = { Icon(Icons.Default.AutoAwesome, stringResource(R.string.coupdecoeur_composer_avance)) }
    val creerCdcIcon: @Composable () -> Unit = { Icon(Icons.Default.Favorite, stringResource(R.string.coupdecoeur_creer_cdc)) }
    val cdcHeader: @Composable () -> Unit  = {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.glossaire_cdc_titre), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // It sits after the title in the same row and is given the COUP_DE_COEUR entry of
            // FonctionAide.
            InfoFonction(FonctionAide.COUP_DE_COEUR)
        }
    }
    val nouveauCoupDeCoeurText: @Composable () -> Unit = { Text(stringResource(R.string.coupdecoeur_nouveau_coup_de_c), fontWeight = FontWeight.Bold) }
    val closeButtonIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted) }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons. Pink marks the edit
     * action, while retirerText uses the muted color.
     */
    val editerText:   @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pulse_editer),  color = TogezerPink, fontSize = 12.sp) }
    val retirerText:  @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pulse_retirer), color = OnSurfaceMuted, fontSize = 12.sp) }
    val addPhotoButton:   @Composable () -> Unit = {
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // A null description leaves the icon decorative, since the text beside it carries the
            // label.
            Icon(Icons.Default.Add, null, Modifier.size(20.dp), TogezerPink)
            // This leaves an 8dp gap between the 20dp icon and the label, inside 14dp of padding
            // on all sides.
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.coupdecoeur_ajouter_une_photo), color = TogezerPink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    /**
     * The LazyItemScope receiver lets this be passed directly as an item's content to add 16dp of
     * vertical space.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
