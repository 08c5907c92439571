/*
 * Lets composables register their on-screen bounds under a string key, and draws a guided tour on
 * top of them. helpTooltip writes each tagged element's root-relative bounds into
 * TooltipState.anchors and removes them when the element leaves composition. TooltipTourOverlay
 * reads TooltipState's active flag, current key, catalog entry and matching anchor. It darkens the
 * screen, cuts a highlighted hole over the anchored element, and shows a card with a step counter,
 * the tip text and buttons. The buttons call back into TooltipState (next, previous, stopTour,
 * ouvrirAide), so all tour progress lives in that shared object rather than in this file.
 */
package fr.fendaro.togezer.ui.tooltip

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Enregistre la position du composant (dans la racine) dans TooltipState.anchors sous la clé donnée,
 * et l'en retire quand le composant quitte la composition.
 * Sert à l'overlay de tour guidé pour placer le trou du masque semi-transparent.
 */
fun Modifier.helpTooltip(key: String): Modifier = composed {
    // The effect is keyed on key, so if the key changes, the old effect's onDispose removes the
    // old key's entry. The new key is written on the next positioning pass.
    DisposableEffect(key) { onDispose { TooltipState.anchors.remove(key) } }
    // This runs after layout whenever the element is placed, so the stored bounds follow scrolling
    // and resizing. They are pixel values relative to the root, and the mask uses them directly as
    // Canvas coordinates, so the hole lines up only when the overlay's Box starts at the root's
    // top-left corner.
    onGloballyPositioned { coords ->
        val pos = coords.positionInRoot()
        // This plain assignment overwrites any earlier entry, so if two elements use the same key,
        // the one positioned last decides where the hole goes.
        TooltipState.anchors[key] = AnchorRect(
            x      = pos.x, y = pos.y,
            width  = coords.size.width, height = coords.size.height
        )
    }
}

// ── Overlay guidé : masque semi-transparent + tooltip flottant ───────────────
@Composable
fun TooltipTourOverlay() {
    // Nothing is drawn when the tour is inactive, there is no current key, or the key has no
    // catalog entry. A missing anchor does not stop rendering: the veil and card still appear, but
    // with no hole, and the card sits at the bottom.
    if (!TooltipState.tourActive) return
    val key  = TooltipState.currentKey ?: return
    val tip  = TooltipState.catalog[key] ?: return
    val rect = TooltipState.anchors[key]
    val density = LocalDensity.current
    val glassBg = SurfaceDark

    Box(Modifier.fillMaxSize()) {
        // ── Masque semi-transparent ───────────────────────────────────────────
        Canvas(
            Modifier.fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        ) {
            // Voile sombre sur tout l'écran
            drawRect(Color.Black.copy(alpha = 0.78f))
            // Découpe un trou transparent autour de l'ancre
            if (rect != null) {
                val pad = 8.dp.toPx()
                // BlendMode.Clear erases the veil's pixels inside the rounded rect, and the
                // Offscreen compositing strategy on the Canvas keeps that erase inside this layer,
                // so the content underneath shows through. The hole grows by pad on every side:
                // with pad = 8 px, a 100×40 anchor at (50, 300) gives a 116×56 hole starting at
                // (42, 292).
                drawRoundRect(
                    color        = Color.Transparent,
                    topLeft      = Offset(rect.x - pad, rect.y - pad),
                    size         = Size(
                        (rect.width + pad * 2).toFloat(), (rect.height + pad * 2).toFloat()
                    ),
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    blendMode    = BlendMode.Clear
                )
                // Petite bordure mint autour du trou
                drawRoundRect(
                    color        = TogezerMint,
                    topLeft      = Offset(rect.x - pad, rect.y - pad),
                    size         = Size(
                        (rect.width + pad * 2).toFloat(), (rect.height + pad * 2).toFloat()
                    ),
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    style        = Stroke(width = 2.dp.toPx())
                )
            }
        }

        // ── Tooltip flottant — s'aligne en bas OU haut selon la position du champ ──
        val screenH = with(density) { 800.dp.toPx() } // approximation
        // The screen height is fixed at 800 dp rather than measured. The card moves to the top
        // when the anchor's bottom edge reaches 55% of that height. At density 2.5, the threshold
        // is 2000 × 0.55 = 1100 px, so an anchor at y = 1000 with height 150 (bottom 1150) puts
        // the card above.
        val showAbove = rect != null && (rect.y + rect.height) >= screenH * 0.55f

        // The order of modifiers matters: the first padding is an outer margin applied before clip
        // and background, and the second is inner padding inside the tinted card.
        Column(
            Modifier.align(if (showAbove) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(20.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(glassBg)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // En-tête avec compteur d'étapes
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(TooltipState.tourTitle.uppercase(),
                    color = TogezerMint, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                // The weighted spacer takes the free width, pushing the counter and close icon to
                // the right edge.
                Spacer(Modifier.weight(1f))
                // The counter is 1-based: tourIndex 0 with five tour keys shows "1/5".
                Text("${TooltipState.tourIndex + 1}/${TooltipState.tourKeys.size}",
                    color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
                Spacer(Modifier.width(10.dp))
                // The close icon ends the tour from any step, not only the last.
                Icon(Icons.Default.Close, "Fermer",
                    Modifier.size(18.dp).clickable { TooltipState.stopTour() },
                    tint = Color.White.copy(alpha = 0.45f))
            }

            // Texte du tooltip
            Text(tip.text(TooltipState.isEN),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 14.sp, lineHeight = 20.sp)

            // Boutons de navigation
            if (TooltipState.derniereEtape) {
                // On the final step, two equal-width buttons replace the navigation pair.
                val en = TooltipState.isEN
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment     = Alignment.Top
                ) {
                    // Bouton 1 — termine le tour puis ouvre le chat d'aide
                    val openHelp: () -> Unit = remember(TooltipState) {
                        { TooltipState.stopTour(); TooltipState.ouvrirAide?.invoke() }
                    }
                    // openHelp stops the tour first, then calls ouvrirAide only if it is non-null.
                    // With no callback set, this button just closes the tour. The lambda is
                    // remembered against the TooltipState object, so the same instance is reused
                    // across recompositions.
                    OutlinedButton(
                        onClick  = openHelp,
                        modifier = Modifier.weight(1f),
                        shape    = RoundedCornerShape(10.dp)
                    ) {
                        Text(
                            text     = if (en) "Open the help chat" else "Ouvrir le chat d'aide",
                            fontSize = 13.sp
                        )
                    }
                    // Bouton 2 — fermer le tour
                    val stopTour = remember(TooltipState) { { TooltipState.stopTour() } }
                    // Unlike the first button, this one only stops the tour.
                    Button(
                        onClick  = stopTour,
                        modifier = Modifier.weight(1f),
                        shape    = RoundedCornerShape(10.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                    ) {
                        Text(
                            if (en) "Done" else "Terminer",
                            color      = BackgroundDark,
                            fontSize   = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else {
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment     = Alignment.Top
                ) {
                    // Back appears only from the second step onward. On the first step, Next is
                    // the row's only weighted child and fills the full width.
                    if (TooltipState.tourIndex > 0) {
                        val prevStep = remember(TooltipState) { { TooltipState.previous() } }
                        OutlinedButton(
                            onClick  = prevStep,
                            modifier = Modifier.weight(1f),
                            shape    = RoundedCornerShape(10.dp)
                        ) {
                            Text(
                                if (TooltipState.isEN) "Back" else "Précédent",
                                fontSize = 13.sp
                            )
                        }
                    }
                    val nextStep = remember(TooltipState) { { TooltipState.next() } }
                    Button(
                        onClick  = nextStep,
                        modifier = Modifier.weight(1f),
                        shape    = RoundedCornerShape(10.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                    ) {
                        // This label is chosen from the index alone, separately from
                        // derniereEtape. With five keys, tourIndex 4 shows Done/Terminé, and any
                        // lower index shows Next/Suivant.
                        Text(
                            text       = if (TooltipState.tourIndex == TooltipState.tourKeys.size - 1)
                                (if (TooltipState.isEN) "Done" else "Terminé")
                            else
                                (if (TooltipState.isEN) "Next" else "Suivant"),
                            color      = BackgroundDark,
                            fontSize   = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
