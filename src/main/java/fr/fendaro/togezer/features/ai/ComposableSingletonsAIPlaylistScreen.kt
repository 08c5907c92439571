/*
 * Supplies ready-made composable lambdas for the AI playlist screen: a close icon, muted label and
 * placeholder texts for the ambiance and genre fields, and a retry action label. Each is a
 * property of an object, so one lambda instance is reused on every composition.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

// Lambdas composables stables utilisées par l'écran AIPlaylistScreen.
internal object `ComposableSingletons$AIPlaylistScreenKt` {
    /**
     * A null content description leaves this icon without an accessibility label.
     */
    internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, null, tint = OnSurfaceMuted) }

    /**
     * Placeholders use alpha 0.4 and labels 0.5, so hint text looks fainter than the label.
     */
    internal val ambiancePlaceholder: @Composable () -> Unit = { Text(text = "Ex: apéro chill entre potes", color = OnSurfaceMuted.copy(alpha = 0.4f)) }

    internal val ambianceFieldLabel: @Composable () -> Unit = { Text("Ambiance", color = OnSurfaceMuted.copy(alpha = 0.5f)) }

    internal val genrePlaceholder: @Composable () -> Unit = { Text(text = "Ex: pop, electro, jazz", color = OnSurfaceMuted.copy(alpha = 0.4f)) }

    internal val genreFieldLabel: @Composable () -> Unit = { Text("Genre", color = OnSurfaceMuted.copy(alpha = 0.5f)) }

    /**
     * The RowScope receiver fits Row-based content slots, such as a Material 3 button's content.
     */
    internal val essayerUneAutreAmbianceLabel: @Composable RowScope.() -> Unit = { Text("Essayer une autre ambiance", color = OnSurfaceMuted.copy(alpha = 0.5f)) }
}
