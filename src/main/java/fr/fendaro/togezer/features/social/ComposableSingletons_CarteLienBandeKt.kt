/*
 * Holds two composable lambdas as vals in an object, both colored with TogezerViolet from the app
 * theme and reading their texts from string resources. One shows a small spinning indicator next
 * to a bold white text and is typed for a ColumnScope slot. The other is a smaller semi-bold
 * violet text typed for a RowScope slot, such as a button's content.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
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

internal object ComposableSingletons_CarteLienBandeKt {
    /**
     * The ColumnScope receiver fixes where this lambda can be passed, while the inner Row places
     * spinner and text side by side, starting at the left and centred vertically.
     */
    internal val `readingLinkLabel`: @Composable ColumnScope.() -> Unit = {
        Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No progress value is passed, so the indicator spins indefinitely; its 18 dp size
                // and 2 dp stroke keep it close to the 14 sp text beside it.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = TogezerViolet,
                    strokeWidth = 2.dp,
                )
                // Fixed 12 dp gap so the text does not touch the spinner.
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = stringResource(R.string.bande_lien_lecture),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
    }

    /**
     * At 13 sp it is slightly smaller than the 14 sp reading label, and it uses violet text
     * instead of white.
     */
    internal val `closeLabel`: @Composable RowScope.() -> Unit = {
        Text(
                text = stringResource(R.string.close),
                color = TogezerViolet,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
    }
}
