/*
 * Renders one mood label as bold 12 sp text. It is coloured V when the shared mood equals this
 * label, and half-transparent white otherwise.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.features.extra.V

private class AIPlaylistMoodChip(private val m: String, private val mood: MutableState<String>) {
    @Composable
    fun Chip() {
        // This is an exact string match, so any chip whose label equals the stored mood is
        // highlighted.
        val on = mood.value == m
        val color = if (on) V else Color.White.copy(alpha = 0.5f)

        Text(
            text = m,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
