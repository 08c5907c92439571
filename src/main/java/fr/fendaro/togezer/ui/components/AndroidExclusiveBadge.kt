/*
 * Draws a small rounded "Android Exclusive" pill filled with the mint theme colour at 15% opacity;
 * callers position or size it through the modifier.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Android Exclusive badge — green pill used to mark Android-only features.
 */
private val AndroidGreen = TogezerMint

@Composable
fun AndroidOnlyBadge(modifier: Modifier = Modifier) {
    // The 8 dp rounded shape and translucent fill make the pill; the label keeps the default text
    // style.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = AndroidGreen.copy(alpha = 0.15f),
    ) {
        Text(
            text = "🤖  Android Exclusive",
        )
    }
}
