/*
 * Holds fixed composable lambdas for the photo gallery screen: an add-photo icon tinted
 * TogezerViolet, a close icon in OnSurfaceMuted, and a white text label. Each is created once in a
 * private var and exposed through a getter-only val, so the same lambda is reused.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerViolet

internal object `ComposableSingletons$EventPhotoGalleryScreenKt` {
    private var _addPhotoIcon: @Composable () -> Unit = 
    @Composable
    {
      // The content description comes from a string resource, so accessibility text follows the
      // app's localized strings.
      Icon(
        imageVector = Icons.Default.AddAPhoto,
        contentDescription = stringResource(R.string.add),
        tint = TogezerViolet,
      )
    }

    internal val addPhotoIcon: @Composable () -> Unit get() = _addPhotoIcon

    private var _closeIcon: @Composable () -> Unit = 
    @Composable
    {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
      )
    }

    internal val closeIcon: @Composable () -> Unit get() = _closeIcon

    private var _ajouterUnePhotoLabel: @Composable RowScope.() -> Unit = 
    @Composable
    {
      // The RowScope receiver fits this label into a Row-based slot. Unlike the icons, its text is
      // a fixed literal and is not localized.
      Text(text = "Ajouter une photo", color = Color.White)
    }

    internal val ajouterUnePhotoLabel: @Composable RowScope.() -> Unit get() = _ajouterUnePhotoLabel
}
