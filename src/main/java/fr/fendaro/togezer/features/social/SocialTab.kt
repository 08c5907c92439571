/*
 * Lists the fixed social tabs, each pairing a display label with an icon and an accent color used
 * together to render that tab.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Tabs follow declaration order, so values() and ordinal run from Cdc through Activity.
 */
enum class SocialTab(val label: String, val icon: ImageVector, val color: Color) {
    Cdc("Coups de cœur", Icons.Default.Favorite, TogezerPink),
    /**
     * Color literals are 32-bit ARGB longs; the leading FF makes each fully opaque.
     */
    Groups("Bandes", Icons.Default.Group, Color(0xFF4CAF50)),
    Messages("Messages", Icons.Default.Chat, Color(0xFF448AFF)),
    Activity("Activité", Icons.Default.Timeline, Color(0xFFFF9800))
}
