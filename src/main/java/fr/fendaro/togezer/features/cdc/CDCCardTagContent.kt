/*
 * Renders a single tag label as small semibold text in the app's pink.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Built per tag and invoked at once, as CDCCardItemContent does inside its Surface, so it holds
 * nothing but the string.
 */
internal class CDCCardTagContent(private val tag: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(tag, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = TogezerPink, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}
