/*
 * Draws a bar of round action buttons along its bottom edge, with an optional weather badge in the
 * top-left corner. Tapping the badge sets a remembered flag, which shows a weather detail sheet
 * for the same coordinates until it is dismissed. The buttons sit in a centred row between two
 * fixed 40 dp slots: a spacer on the left and an optional contextual button on the right. Because
 * the right slot keeps its width even when empty, the main buttons do not shift. Each button is
 * drawn by a private helper that layers a translucent glow disc under a clickable gradient circle.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.tooltip.helpTooltip

// ── Per-action colors ─────────────────────────────────────────────────────────

private val MagicTop    = TogezerPink
/**
 * The top and bottom colours are the same pink, so this gradient renders as a flat fill.
 */
private val MagicBottom = TogezerPink
private val MagicGlow   = TogezerPink

private val VoiceTop    = TogezerCyan
private val VoiceBottom = TogezerCyan
private val VoiceGlow   = TogezerCyan

/**
 * This is the only fixed gradient that blends two theme colours, pink into the error colour, and
 * its glow takes the bottom colour.
 */
private val PulseTop    = TogezerPink
private val PulseBottom = Error
private val PulseGlow   = Error

// ── Composable ────────────────────────────────────────────────────────────────

@Composable
fun SharedTopBar(
    modifier:         Modifier = Modifier,
    onMagicWand:      () -> Unit = {},
    onMic:            () -> Unit = {},
    onPulse:          () -> Unit = {},
    onChat:           () -> Unit = {},
    mapLat:           Double     = 48.8566,
    mapLon:           Double     = 2.3522,
    showWeather:      Boolean    = true,
    /** Icône contextuelle optionnelle, affichée après Chat */
    contextualIcon:   ImageVector? = null,
    onContextual:     () -> Unit  = {},
) {
    // This flag is held across recompositions and starts false. The badge tap sets it, and the
    // sheet's dismiss callback clears it.
    var showSheet by remember { mutableStateOf(false) }
    // Both flags must be true. If showWeather turns false while the sheet is open, the sheet
    // disappears but showSheet stays true, so the sheet returns once weather is shown again.
    if (showWeather && showSheet) {
        fr.fendaro.togezer.ui.components.WeatherDetailSheet(
            lat       = mapLat,
            lon       = mapLon,
            onDismiss = { showSheet = false },
        )
    }

    // BottomCenter pins the button row to the bottom edge. The weather badge overrides this with
    // its own TopStart alignment.
    Box(
        // hauteur du FAB voix + son décalage vers le haut
        modifier         = modifier.fillMaxWidth().height(72.dp + 4.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Weather badge — top-left
        if (showWeather) {
            Box(modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 4.dp)) {
                // The click only sets showSheet. The sheet itself appears through the check above
                // on the next recomposition.
                WeatherBadge(lat = mapLat, lon = mapLon, onClick = { showSheet = true })
            }
        }

        // Rangée de FAB, encadrée par deux emplacements de 40 dp
        Row(
            modifier              = Modifier.wrapContentWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Bottom,
        ) {
            // This left spacer mirrors the 40 dp contextual slot on the right, so the four main
            // buttons stay centred as a group.
            Spacer(modifier = Modifier.width(40.dp))
            // A non-empty help key is passed here, so this button gets a help tooltip.
            FABButton(onClick = onMagicWand, size = 54.dp,
                gradient = Brush.linearGradient(listOf(MagicTop, MagicBottom)),
                glowColor = MagicGlow,
                icon = Icons.Default.AutoAwesome, bottomPad = 0.dp,
                cleAide = "fab_magic")
            // The voice button is the largest. Its 4 dp bottom padding lifts it above its
            // neighbours, since the row aligns children by their bottom edge. Its glow radius of
            // 14 dp overrides the default of 10 dp.
            FABButton(onClick = onMic, size = 72.dp,
                gradient = Brush.linearGradient(listOf(VoiceTop, VoiceBottom)),
                glowColor = VoiceGlow, glowRadius = 14.dp,
                icon = Icons.Default.Mic, bottomPad = 4.dp,
                cleAide = "fab_voice")
            // The help key "fab_pulse" turns on this button's tooltip.
            FABButton(onClick = onPulse, size = 54.dp,
                gradient = Brush.linearGradient(listOf(PulseTop, PulseBottom)),
                glowColor = PulseGlow,
                icon = Icons.Default.GraphicEq, bottomPad = 0.dp,
                cleAide = "fab_pulse")
            // FAB Chat
            FABButton(onClick = onChat, size = 54.dp,
                gradient = Brush.linearGradient(listOf(TogezerMint, TogezerCyan)),
                glowColor = TogezerMint,
                icon = Icons.AutoMirrored.Filled.Chat, bottomPad = 0.dp,
                cleAide = "fab_chat")
            // FAB contextuel optionnel, dans un emplacement de largeur fixe
            Box(modifier = Modifier.width(40.dp), contentAlignment = Alignment.BottomCenter) {
                // When no icon is given, the 40 dp box stays empty but keeps its width. This
                // button passes no help key, so it never gets a tooltip.
                if (contextualIcon != null) {
                    FABButton(
                        onClick = onContextual, size = 40.dp,
                        gradient = Brush.linearGradient(
                            listOf(TogezerCyan, TogezerCyan.copy(alpha = 0.7f))
                        ),
                        glowColor = TogezerCyan.copy(alpha = 0.5f),
                        icon = contextualIcon, bottomPad = 0.dp,
                    )
                }
            }
        }
    }
}

// ── FABButton ─────────────────────────────────────────────────────────────────

@Composable
private fun FABButton(
    onClick:     () -> Unit,
    size:        Dp,
    gradient:    Brush,
    glowColor:   Color,
    glowRadius:  Dp     = 10.dp,
    icon:        ImageVector,
    bottomPad:   Dp     = 0.dp,
    cleAide:     String = "",
) {
    // Bottom padding offsets the whole button, glow included. The tooltip modifier is added only
    // for a non-empty key, and an empty key leaves the modifier unchanged. Both inner boxes are
    // centred with their own align, so the TopStart content alignment does not position them. The
    // glow disc is 16 dp wider than the button, leaving an 8 dp halo on each side; a 54 dp button
    // gets a 70 dp glow. The glow is drawn first, so it sits under the circle that receives
    // clicks.
    Box(
        modifier         = Modifier.padding(bottom = bottomPad)
            .then(if (cleAide.isNotEmpty()) Modifier.helpTooltip(cleAide) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Lueur
        Box(
            modifier = Modifier.size(size + 16.dp).align(Alignment.Center)
                .shadow(
                    elevation    = glowRadius,
                    shape        = CircleShape,
                    ambientColor = glowColor.copy(alpha = 0.45f),
                    spotColor    = glowColor.copy(alpha = 0.55f),
                )
                .clip(CircleShape)
                .background(glowColor.copy(alpha = 0.18f)),
        )
        // Cercle bouton
        Box(
            modifier = Modifier
                .size(size)
                .align(Alignment.Center)
                .shadow(
                    elevation    = 8.dp,
                    shape        = CircleShape,
                    ambientColor = glowColor.copy(alpha = 0.5f),
                    spotColor    = glowColor.copy(alpha = 0.7f),
                )
                .clip(CircleShape)
                .background(gradient)
                .clickable { onClick() },
            contentAlignment = Alignment.Center,
        ) {
            // The icon scales to 44% of the button diameter: 72 dp gives 31.68 dp and 54 dp gives
            // 23.76 dp. It has no content description and is always tinted white.
            Icon(
                imageVector        = icon,
                contentDescription = null,
                modifier           = Modifier.size(size * 0.44f),
                tint               = Color.White,
            )
        }
    }
}
