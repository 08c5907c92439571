/*
 * Immutable value describing one band for display: name, emoji, colour, member count and active
 * flag.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.data.bandes.Dissolution

/**
 * memberUIDs, ownerUID and dissolution have defaults, so callers may omit them.
 */
data class BandeDuPanneau(
    val id:         String,
    val nom:        String,
    val emoji:      String,
    val couleur:    Color,
    val membres:    Int,
    val actif:      Boolean,
    val memberUIDs: List<String> = emptyList(),
    val ownerUID:   String? = null,
    val dissolution: Dissolution? = null
)
