/*
 * Stores composable lambdas reused by the message input: placeholder text in white at 30% alpha,
 * and a bold 20sp arrow with a RowScope receiver for a button's content slot.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R

// Placeholder of the message input
internal val WriteMessagePlaceholder: @Composable () -> Unit = { Text(text = stringResource(R.string.seraphineais_ecris_ton_message), color = Color.White.copy(alpha = 0.3f)) }

/**
 * Same faded style as WriteMessagePlaceholder with a different localized prompt; it has no
 * receiver, so it fits a plain composable slot.
 */
internal val SaySomethingPlaceholder: @Composable () -> Unit = { Text(text = stringResource(R.string.seraphineais_dis_quelque_chose), color = Color.White.copy(alpha = 0.3f)) }

// Send button content
internal val SendArrowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "→", fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
