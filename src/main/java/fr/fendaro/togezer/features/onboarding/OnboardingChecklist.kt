/*
 * Draws an onboarding card from the state held by an OnboardingManager: a header with a step
 * counter and close button, a gradient progress bar, and one row per step. OnboardingChecklistView
 * reads the manager's steps, completedIds, nextStep and progress, works out done and isNext for
 * each step, and passes them to StepRow, which sets the styling and whether the row can be tapped.
 * Taps leave through onStepTap, and closing goes through manager.dismiss() and then onDismiss. The
 * card only reads which steps are complete; it never marks a step complete itself.
 */
package fr.fendaro.togezer.features.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.theme.TogezerYellow

/**
 * Renders a card listing the onboarding steps with a progress bar.
 * Shows nothing once the checklist is dismissed or complete.
 */
@Composable
fun OnboardingChecklistView(
    manager: OnboardingManager,
    onStepTap: (OnboardingStep) -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // Returns before any layout, so a dismissed or finished checklist takes up no space, not even
    // the Surface padding.
    if (manager.isDismissed || manager.isComplete()) return

    // The border reuses the outlined button border for its stroke width and swaps its brush for a
    // faint violet gradient.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.04f),
        border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
            brush = androidx.compose.ui.graphics.Brush.linearGradient(
                colors = listOf(
                    TogezerViolet.copy(alpha = 0.20f),
                    TogezerViolet.copy(alpha = 0.10f),
                ),
            ),
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The text column has weight(1f), so it takes all the width left over and keeps the
            // close button pinned to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Démarrage rapide \uD83D\uDE80",
                        fontSize = 14.sp,
                        color = OnBackground,
                        fontWeight = FontWeight.Black,
                    )
                    // The counter divides completed ids by the total step count, for example 2
                    // completed out of 5 steps shows "2/5 étapes complétées".
                    Text(
                        "${manager.completedIds.size}/${manager.steps.size} étapes complétées",
                        fontSize = 11.sp,
                        color = OnSurfaceMuted.copy(alpha = 0.5f),
                    )
                }
                // dismiss() runs before the caller's onDismiss, so the callback already sees the
                // manager in its dismissed state.
                IconButton(
                    onClick = {
                        manager.dismiss()
                        onDismiss()
                    },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Fermer",
                        tint = OnSurfaceMuted.copy(alpha = 0.3f),
                        modifier = Modifier.size(12.dp),
                    )
                }
            }

            // Progress bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = 0.08f)),
            ) {
                // progress is used as a fraction of the track's width, so it must be between 0 and
                // 1; 0.4 fills 40% of the 6dp track with the cyan-to-pink gradient.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(manager.progress)
                        .clip(RoundedCornerShape(3.dp))
                        .background(
                            brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                                colors = listOf(TogezerCyan, TogezerPink),
                            ),
                        ),
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                manager.steps.forEach { step ->
                    val done = manager.completedIds.contains(step.id)
                    // When nextStep is null, no row matches, and every pending row gets the plain
                    // background.
                    val isNext = manager.nextStep?.id == step.id
                    StepRow(
                        step = step,
                        done = done,
                        isNext = isNext,
                        onClick = { onStepTap(step) },
                    )
                }
            }
        }
    }
}

/**
 * Lays out one step. done sets the dimming, the strike-through, the check icon and whether the row
 * is clickable. isNext only tints the icon circle.
 */
@Composable
private fun StepRow(
    step: OnboardingStep,
    done: Boolean,
    isNext: Boolean,
    onClick: () -> Unit,
) {
    // This alpha applies only to the title; the subtitle and badge are not drawn when the step is
    // done.
    val alpha = if (done) 0.6f else 1f
    // The clickable modifier is added only to pending rows, so onStepTap never fires for a
    // completed step.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!done) Modifier.clickable { onClick() } else Modifier)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Status icon
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // done is checked first, so a step that is both done and marked next gets
                        // the mint background, not the violet one.
                        done -> TogezerMint.copy(alpha = 0.20f)
                        isNext -> TogezerViolet.copy(alpha = 0.15f)
                        else -> Color.White.copy(alpha = 0.05f)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A completed step swaps its emoji for a mint check mark.
            if (done) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "OK",
                    modifier = Modifier.size(14.dp),
                    tint = TogezerMint,
                )
            } else {
                // The emoji's semantics are cleared, so screen readers skip it and read the title
                // instead.
                Text(
                    step.emoji,
                    fontSize = 14.sp,
                    modifier = Modifier.clearAndSetSemantics { },
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                step.title,
                fontSize = 13.sp,
                color = OnBackground.copy(alpha = alpha),
                fontWeight = if (done) FontWeight.Normal else FontWeight.Bold,
                textDecoration = if (done) TextDecoration.LineThrough else TextDecoration.None,
            )
            // The subtitle is shown only while the step is pending, which keeps completed rows to
            // one line.
            if (!done) {
                Text(
                    step.subtitle,
                    fontSize = 10.sp,
                    color = OnSurfaceMuted.copy(alpha = 0.4f),
                )
            }
        }
        // The points badge appears only on pending steps with a positive value; points = 10 shows
        // "+10", while 0 or a negative number hides it.
        if (!done && step.points > 0) {
            Text(
                "+${step.points}",
                fontSize = 10.sp,
                color = TogezerYellow.copy(alpha = 0.7f),
                fontWeight = FontWeight.Bold,
            )
            // This gap goes with the badge, so it is skipped when no badge is drawn.
            Spacer(Modifier.width(8.dp))
        }
        // The chevron appears exactly on the rows that are clickable.
        if (!done) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "→",
                modifier = Modifier.size(14.dp),
                tint = TogezerViolet,
            )
        }
    }
}
