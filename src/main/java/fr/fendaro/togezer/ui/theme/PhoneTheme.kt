/*
 * Wraps phone-format previews in Material 3 with a dark scheme built from the brand color tokens.
 */
package fr.fendaro.togezer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Thème des aperçus au format téléphone : la charte sombre (fond Night, accent Mint) sur Material 3. */
@Composable
fun TogezerPhoneTheme(content: @Composable () -> Unit) {
    // Unlike TogezerTheme, secondary is ContentReward, and onPrimary and tertiary are not set, so
    // they keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ActionPrimary,
            secondary = ContentReward,
            background = SurfacePrimary,
            surface = SurfaceSecondary,
            surfaceVariant = SurfaceElevated,
            onBackground = TextPrimary,
            onSurface = TextPrimary,
            onSurfaceVariant = TextSecondary,
            error = Error,
        ),
        content = content,
    )
}
