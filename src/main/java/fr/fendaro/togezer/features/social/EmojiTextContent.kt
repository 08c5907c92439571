/*
 * Renders one emoji string as 24sp text with 6dp padding; instances are composable lambdas, so
 * callers construct one and then invoke it inside a composable scope.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmojiTextContent(private val em: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            em,
            modifier = Modifier.padding(6.dp),
            fontSize = 24.sp,
        )
    }
}
