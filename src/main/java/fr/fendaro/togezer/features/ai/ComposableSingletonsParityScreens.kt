/*
 * Supplies shared composable lambdas for the parity screens: five back-button labels and a
 * placeholder for the message to translate. Text comes from stringResource when the lambda is
 * composed, so it follows the device locale. The five back labels show the same arrow-prefixed
 * text in white at alpha 0.5, so editing one leaves the others unchanged.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import fr.fendaro.togezer.R

// Lambdas composables stables utilisées par les écrans de ParityScreens
// (boutons « retour » et message à traduire).
internal object `ComposableSingletons$ParityScreensKt` {
    /**
     * The arrow is added outside the string resource, so translations supply only the word.
     */
    internal val retourEcranIALabel: @Composable RowScope.() -> Unit = { Text(text = "← " + stringResource(R.string.parity_screens_retour), color = Color.White.copy(alpha = 0.5f)) }

    /**
     * Alpha 0.4 keeps this placeholder fainter than the back labels at 0.5.
     */
    internal val messageATraduirePlaceholder: @Composable () -> Unit = { Text(text = stringResource(R.string.parity_screens_message_a_traduire), color = Color.White.copy(alpha = 0.4f)) }

    internal val retourEcranSimpleLabel: @Composable RowScope.() -> Unit = { Text(text = "← " + stringResource(R.string.parity_screens_retour), color = Color.White.copy(alpha = 0.5f)) }

    internal val retourOutilsLabel: @Composable RowScope.() -> Unit = { Text(text = "← " + stringResource(R.string.parity_screens_retour), color = Color.White.copy(alpha = 0.5f)) }

    internal val retourPersonnalitesLabel: @Composable RowScope.() -> Unit = { Text(text = "← " + stringResource(R.string.parity_screens_retour), color = Color.White.copy(alpha = 0.5f)) }

    internal val retourLabel: @Composable RowScope.() -> Unit = { Text(text = "← " + stringResource(R.string.parity_screens_retour), color = Color.White.copy(alpha = 0.5f)) }
}
