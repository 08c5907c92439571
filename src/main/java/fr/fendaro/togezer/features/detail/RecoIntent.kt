/*
 * Groups an id, emoji, title, subtitle, Compose color and prompt string into one immutable value.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.ui.graphics.Color

data class RecoIntent(
    val id: String,
    val emoji: String,
    val title: String,
    val subtitle: String,
    val color: Color,
    val prompt: String
)
