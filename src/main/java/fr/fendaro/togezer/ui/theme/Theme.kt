/*
 * Supplies the app's Material 3 theme, always the dark scheme built from the color tokens, with no
 * light or dynamic variant.
 */
package fr.fendaro.togezer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Thème Togezer : toujours sombre, sur les tokens de Color.kt. */
private val SchemaTogezer = darkColorScheme(
    primary = ActionPrimary,
    onPrimary = TextInverse,
    secondary = ContentSocial,
    tertiary = ContentLocation,
    background = SurfacePrimary,
    onBackground = TextPrimary,
    surface = SurfaceSecondary,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextSecondary,
    error = Error,
)

@Composable
fun TogezerTheme(content: @Composable () -> Unit) {
    // The scheme is built once at file level, so every call reuses the same ColorScheme instead of
    // rebuilding it on each recomposition.
    MaterialTheme(colorScheme = SchemaTogezer, content = content)
}
