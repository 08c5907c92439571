package fr.fendaro.togezer.features.avatar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

internal val avatarGeneratorTextLambda: @Composable () -> Unit = {
    Column {
        Text(stringResource(R.string.avatargenerator_avatar_ia), fontWeight = FontWeight.Bold)
        // The secondary line uses a 10.sp size and 0.35 alpha to sit visually below the bold
        // title.
        Text(stringResource(R.string.avatargenerator_propulse_par_flux), fontSize = 10.sp, color = OnSurfaceMuted.copy(alpha = 0.35f))
    }
}

/**
 * The icon is tinted with the muted surface color instead of the default content color.
 */
internal val closeIconLambda: @Composable () -> Unit = { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted) }

/**
 * Declared with a RowScope receiver, so this block only runs inside a Row, such as a Button's
 * content slot. The icon, then a 6.dp gap, then the label lay out horizontally in that order.
 */
internal val galleryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PhotoLibrary, stringResource(R.string.aisocialfeatures_galerie), Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.profile_bibliotheque), fontSize = 12.sp)
}

/**
 * Uses the same selfie string for the icon's content description and the visible label. Sizes and
 * spacing match galleryButtonContent, so the two buttons line up when placed side by side.
 */
internal val selfieButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CameraAlt, stringResource(R.string.profile_selfie), Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.profile_selfie), fontSize = 12.sp)
}
