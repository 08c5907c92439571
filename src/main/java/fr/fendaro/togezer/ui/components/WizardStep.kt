/*
 * Describes one wizard step: a French and an English title, a validity check that passes by
 * default, and its composable content.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.runtime.Composable

data class WizardStep(
    val title: String,
    val titleEN: String,
    val isValid: () -> Boolean = { true },
    val content: @Composable () -> Unit
) {
    fun label(isEN: Boolean) = if (isEN) titleEN else title
}
