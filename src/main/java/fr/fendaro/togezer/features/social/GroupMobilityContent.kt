/*
 * Renders the expanded detail of a group travel plan in Compose. It shows the best option's steps,
 * an optional button that opens that option's deeplink, and a compact list of the plan's
 * alternatives. The class captures the best option, the plan, an Android context and a button
 * colour when it is built, and calling the instance emits the UI. When best is null, the steps and
 * the button are skipped, but the alternatives still render from plan.
 */
package fr.fendaro.togezer.features.social

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * All inputs are fixed at construction. The context is needed only to open the deeplink, and color
 * tints only the booking button.
 */
internal class GroupMobilityContent(
    private val best: GMOption?,
    private val plan: GMPlan,
    private val context: Context,
    private val color: Color,
) {
    /**
     * Because this is an operator invoke, an instance is called like a function, for example
     * content(scope), inside the caller's composable.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // There is no top padding because the divider is the first child and sits flush against
        // whatever is above.
        Column(
            Modifier.padding(
                start = 14.dp,
                end = 14.dp,
                bottom = 14.dp
            )
        ) {
            // The white line at 4% alpha is barely visible and acts as a soft separator on dark
            // surfaces.
            Divider(color = Color.White.copy(alpha = 0.04f))
            Spacer(Modifier.height(8.dp))

            // Steps for best option
            best?.steps?.forEach { step ->
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(vertical = 4.dp)
                ) {
                    // Each step starts with an 8dp dot in the step mode's colour at 30% alpha.
                    // Because the Row aligns to Top, the 5dp top padding lowers the dot toward the
                    // first text line.
                    Box(
                        Modifier
                            .padding(top = 5.dp)
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(modeColor(step.mode).copy(alpha = 0.3f))
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The line badge appears only when lineName has non-blank text, so
                            // walking steps with no line show just the instruction.
                            if (!step.lineName.isNullOrBlank()) {
                                // The badge background falls back to accent in two cases: when
                                // lineColor is null (through the elvis) and when the string cannot
                                // be parsed.
                                val lineBg =
                                    step.lineColor?.let {
                                        runCatching {
                                            // parseColor throws on strings it does not understand,
                                            // for example "not-a-colour". runCatching turns that
                                            // throw into the accent fallback instead of crashing
                                            // the composition.
                                            Color(android.graphics.Color.parseColor(it))
                                        }.getOrDefault(accent)
                                    } ?: accent
                                Surface(
                                    shape = RoundedCornerShape(4.dp),
                                    color = lineBg
                                ) {
                                    // The text colour is derived from lineBg so the label stays
                                    // readable on whatever colour the transit line supplies.
                                    Text(
                                        text = step.lineName,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = readableContentColor(lineBg),
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                    )
                                }
                            }
                            // Long instructions are capped at two lines and end in an ellipsis, so
                            // the row height stays bounded.
                            Text(
                                text = step.instruction,
                                color = OnBackground.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The route text needs both ends. For example, from "A" with a blank to
                        // shows nothing, rather than "A → ".
                        if (!step.from.isNullOrBlank() && !step.to.isNullOrBlank()) {
                            Text(
                                "${step.from} → ${step.to}",
                                fontSize = 10.sp,
                                color = OnSurfaceMuted.copy(alpha = 0.3f)
                            )
                        }
                        // The duration is shown for every step, whether or not the badge or route
                        // lines appear.
                        Text(
                            step.duration,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = OnSurfaceMuted.copy(alpha = 0.3f)
                        )
                    }
                }
            }

            // Book button
            best?.deeplink?.let { dl ->
                Spacer(Modifier.height(8.dp))
                // The click lambda is remembered using context and dl as keys, so the same
                // instance is reused across recompositions until either one changes.
                Button(
                    onClick = remember(context, dl) { { openDeeplink(context, dl) } },
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = color)
                ) {
                    // The label combines the best option's mode emoji and its source, such as
                    // "Voir sur <emoji> <source>".
                    Text("Voir sur ${modeEmoji(best.mode)} ${best.source}", fontSize = 12.sp)
                }
            }

            // Alternatives
            if (plan.alternatives.isNotEmpty()) {
                // The gap and the header appear only when at least one alternative exists. An
                // empty list therefore leaves no trailing heading.
                Spacer(Modifier.height(12.dp))
                Text(
                    "Alternatives :",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = OnSurfaceMuted.copy(alpha = 0.3f)
                )
                // Each alternative takes one full-width row. SpaceBetween pushes the mode label to
                // the left and the duration and price to the right.
                plan.alternatives.forEach { alt ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "${modeEmoji(alt.mode)} ${
                                modeName(alt.mode)
                            }",
                            modifier = Modifier.clearAndSetSemantics {
                                // clearAndSetSemantics replaces the emoji and mode name for screen
                                // readers; with a blank source the description is the mode name
                                // alone, without the booking phrase.
                                contentDescription = modeName(alt.mode) +
                                    (if (alt.source.isNotBlank()) ", réserver sur ${alt.source}" else "")
                            },
                            fontSize = 12.sp,
                            color = OnSurfaceMuted.copy(alpha = 0.5f)
                        )
                        // A null price adds nothing. A price of "12 €" yields, for example, "45
                        // min · 12 €" after the duration text.
                        val altPriceSuffix = alt.price?.let { " · $it" } ?: ""
                        Text(
                            "${alt.durationText}$altPriceSuffix",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = OnSurfaceMuted.copy(alpha = 0.4f)
                        )
                    }
                }
            }
        }
    }
}
