/*
 * Holds two reusable composable lambdas that fill a button's content slot, each stored once as a
 * field so every caller shares the same instance. Both take RowScope as receiver to match that
 * slot, and both use the Violet colour, with Coral added to the gradient, declared elsewhere in
 * this package.
 */
package fr.fendaro.togezer.features.gaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fields are created once, when the object is first accessed.
 */
internal object ComposableSingletonsGamingIRLScreen {
    /** Content of the "copy to share" text button. */
    val copyButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "\uD83D\uDCCB Copier pour partager",
            color = Violet,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /** Content of the "generate recap" button: gradient background with centered label. */
    val recapButtonContent: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(listOf(Violet, Coral)),
                    RoundedCornerShape(14.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The Box fills the whole button and draws the rounded gradient itself, so this label
            // sits centred on top of it.
            Text(
                text = "✨ Générer le recap de la soirée",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
