/*
 * Holds one composable lambda, run in a RowScope such as a button's content, that draws the white
 * semi-bold unlock label at 16 sp with 8 dp of vertical padding.
 */
package fr.fendaro.togezer.features.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsAppLockScreenKt {
    @JvmField
    val deverrouillerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Deverrouiller",
            modifier = Modifier.padding(vertical = 8.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
