/*
 * Holds ready-made Compose content as lambda values on one object, so every use of a given val
 * gets the same lambda instance. The two close icons and the two bold violet labels are identical
 * pairs. The last lambda shows a robot emoji beside a dimmed message. None keeps state; each reads
 * theme colors and string resources only when invoked inside composition.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerViolet

// Shared composable lambdas used by the private sheets.
internal object ComposableSingletonsTGZPrivateSheets {
    /**
     * With contentDescription null, screen readers get no label from the icon itself.
     */
    internal val closeArbitreIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.4f),
        )
    }

    /**
     * Same body as closeArbitreIcon, but a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val closeBudgetIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.4f),
        )
    }

    /**
     * The RowScope receiver lets this fill a Row-based slot such as a button's content; the Text
     * uses no RowScope member.
     */
    internal val comprisArbitreLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.tgzprivates_compris),
            color = TogezerViolet,
            fontWeight = FontWeight.Bold
        )
    }

    internal val comprisBudgetLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.tgzprivates_compris),
            color = TogezerViolet,
            fontWeight = FontWeight.Bold
        )
    }

    internal val disMoiTonBudgetContent: @Composable () -> Unit = @Composable {
        // Alignment.Top keeps the emoji level with the first line when the message wraps.
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("🤖", fontSize = 24.sp)
            Spacer(Modifier.width(10.dp))
            // A line height of 18 sp on 13 sp text adds about 5 sp between wrapped lines.
            Text(stringResource(R.string.tgzprivates_dis_moi_ton_budget), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
