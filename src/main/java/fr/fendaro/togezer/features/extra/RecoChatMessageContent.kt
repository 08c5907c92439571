/*
 * Shows one chat message as white 14sp text with 12dp padding on every side; the text is fixed at
 * construction and invoke draws it.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecoChatMessageContent(
    private val content: String
) {
    /** Bulle de message. */
    @Composable
    fun invoke() {
        Text(text = content, modifier = Modifier.padding(12.dp), color = Color.White, fontSize = 14.sp)
    }
}
