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

/**
 * Shared, state-free composable lambdas for the photo gallery screen, each created once and
 * reused.
 */
internal object `ComposableSingletons$EventPhotoGalleryScreenKt` {
    private var lambda1684965091: @Composable () -> Unit = 
    @Composable
    {
      // Add-photo icon in the brand violet; its description comes from string resources.
      Icon(
        imageVector = Icons.Default.AddAPhoto,
        contentDescription = stringResource(R.string.add),
        tint = TogezerViolet,
      )
    }

    internal val `lambda$1684965091`: @Composable () -> Unit get() = lambda1684965091

    private var lambda846204646: @Composable () -> Unit = 
    @Composable
    {
      // Close icon at full muted tint, unlike the 40% close icons on the trip screen.
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
      )
    }

    internal val `lambda$_846204646`: @Composable () -> Unit get() = lambda846204646

    /**
     * Row-scoped so it can sit inside a button's content row; white text.
     */
    private var lambda277605163: @Composable RowScope.() -> Unit = 
    @Composable
    {
      Text(text = "Ajouter une photo", color = Color.White)
    }

    internal val `lambda$277605163`: @Composable RowScope.() -> Unit get() = lambda277605163
}
