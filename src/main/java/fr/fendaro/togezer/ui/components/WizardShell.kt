/*
 * Draws a multi-step form screen: a top bar with an optional help action and a cancel action, a
 * progress header, the current step's title and content with a sliding transition, and a bottom
 * Back/Next bar. WizardShell holds the only mutable state, the current step index, and passes it
 * to WizardProgress and WizardNavBar, which render from their parameters and report clicks back
 * through onPrevious and onNext. Moving forward depends on the current step's isValid(), and on
 * the last step Next calls onFinish instead of moving on. Loading and finished states come from
 * the caller; the shell shows them on the finish button but never changes them. Strings switch
 * between French and English through isEN.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint

@Composable
fun WizardShell(
    title: String,
    steps: List<WizardStep>,
    isEN: Boolean = false,
    finishLabel: String? = null,
    finishLabelEN: String? = null,
    isLoading: Boolean = false,
    isDone: Boolean = false,
    onHelp: (() -> Unit)? = null,
    onCancel: () -> Unit,
    onFinish: () -> Unit,
) {
    // The index is remembered only for as long as this composable stays in the composition, so
    // leaving and re-entering the wizard starts again at the first step.
    var currentIndex by remember { mutableIntStateOf(0) }

    // If the index does not fit the list, for example with an empty steps list, nothing at all is
    // drawn.
    val currentStep = steps.getOrNull(currentIndex) ?: return
    val isFirst = currentIndex == 0
    // With a single step, isFirst and isLast are both true, so only the finish button shows and
    // the progress header is skipped.
    val isLast = currentIndex >= steps.size - 1
    // Validity is read once per recomposition and shared by the button's enabled state, its text
    // colour and the guard in onNext.
    val canAdvance = currentStep.isValid()

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark),
                navigationIcon = {
                    if (onHelp != null) {
                        // The help button exists only when a handler is given; otherwise the
                        // navigation slot stays empty.
                        IconButton(onClick = onHelp) {
                            Icon(
                                imageVector = Icons.Outlined.HelpOutline,
                                contentDescription = "Aide",
                                tint = Color.White.copy(alpha = 0.6f)
                            )
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onCancel) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = "Annuler",
                            tint = Color.White.copy(alpha = 0.6f)
                        )
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // ── Header: progress ──
            if (steps.size > 1) {
                // The progress header is shown only for two or more steps, where a bar and labels
                // carry meaning.
                WizardProgress(
                    currentIndex = currentIndex,
                    totalSteps = steps.size,
                    steps = steps,
                    isEN = isEN
                )
            }

            // ── Content ──
            AnimatedContent(
                targetState = currentIndex,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    val forward = targetState > initialState
                    (slideInHorizontally(tween(250)) { if (forward) it else -it } + fadeIn(tween(250)))
                        .togetherWith(
                            slideOutHorizontally(tween(250)) { if (forward) -it else it } + fadeOut(tween(250))
                        )
                },
                label = "wizardStep"
            ) { index ->
                val step = steps[index]
                // The transition direction comes from comparing the indexes: going forward, the
                // new step slides in from the right over its full width while the old one leaves
                // to the left, and going back mirrors this, all over 250 ms with a fade.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = step.label(isEN),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    // Each step supplies its own body, which sits under the title and is spaced 16
                    // dp from it.
                    step.content()
                }
            }

            // ── Navigation bar ──
            WizardNavBar(
                isFirst = isFirst,
                isLast = isLast,
                canAdvance = canAdvance,
                isEN = isEN,
                isLoading = isLoading,
                isDone = isDone,
                finishLabel = finishLabel,
                finishLabelEN = finishLabelEN,
                onPrevious = { if (!isFirst) currentIndex-- },
                onNext = {
                    if (canAdvance) {
                        // The index never goes past the last step, and onFinish fires only when
                        // the last step reports valid; the caller decides what happens next.
                        if (isLast) onFinish() else currentIndex++
                    }
                }
            )
        }
    }
}

// ── Progress bar + step labels ──

@Composable
private fun WizardProgress(
    currentIndex: Int,
    totalSteps: Int,
    steps: List<WizardStep>,
    isEN: Boolean
) {
    // The progress fraction counts the current step as reached: on step 2 of 4, index 1 gives (1 +
    // 1) / 4 = 0.5.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Progress bar
        LinearProgressIndicator(
            progress = { (currentIndex + 1).toFloat() / totalSteps },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = TogezerMint,
            trackColor = Color.White.copy(alpha = 0.1f)
        )

        // Step labels
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // All labels share one row with SpaceBetween, so with many steps each label gets less
            // room.
            steps.forEachIndexed { index, step ->
                val isCurrent = index == currentIndex
                val isCompleted = index < currentIndex

                Text(
                    text = step.label(isEN),
                    color = when {
                        // Current and completed steps share the accent colour, and only bold type
                        // marks the current one; upcoming steps are dimmed to 30% white.
                        isCurrent -> TogezerMint
                        isCompleted -> TogezerMint
                        else -> Color.White.copy(alpha = 0.3f)
                    },
                    fontSize = 9.sp,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

// ── Navigation bar: Précédent / Suivant ──

@Composable
private fun WizardNavBar(
    isFirst: Boolean,
    isLast: Boolean,
    canAdvance: Boolean,
    isEN: Boolean,
    isLoading: Boolean,
    isDone: Boolean,
    finishLabel: String?,
    finishLabelEN: String?,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // The finished text takes priority over any custom label. Otherwise English uses finishLabelEN
    // or "Create", and French uses finishLabel or "Créer".
    val finishText = when {
        isDone -> if (isEN) "Created!" else "Créé !"
        isEN -> finishLabelEN ?: "Create"
        else -> finishLabel ?: "Créer"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Previous button
        if (!isFirst) {
            // The Back button has a fixed 120 dp width and is hidden on the first step, so there
            // the Next button takes the whole row through its weight.
            OutlinedButton(
                onClick = onPrevious,
                modifier = Modifier.width(120.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    text = if (isEN) "Back" else "Précédent",
                    fontSize = 15.sp
                )
            }
        }

        // Next / Finish button
        Button(
            onClick = onNext,
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            enabled = canAdvance && !isDone && !isLoading,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TogezerMint,
                disabledContainerColor = if (isLoading || isDone) TogezerMint else Color.White.copy(alpha = 0.1f)
            )
        ) {
            // The button is disabled while loading, once done, or while the step is invalid. While
            // loading or done it keeps the accent background so it does not look greyed out, and
            // only an invalid step turns it translucent white.
            when {
                // While loading, a spinner replaces the label on any step, not only the last one.
                isLoading -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = BackgroundDark,
                    strokeWidth = 2.dp
                )
                else -> Text(
                    text = if (isLast) finishText else if (isEN) "Next" else "Suivant",
                    color = if (canAdvance) BackgroundDark else Color.White.copy(alpha = 0.35f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
