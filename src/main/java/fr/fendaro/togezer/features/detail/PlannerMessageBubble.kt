/*
 * Draws one chat bubble for a PlannerMessage and places it by isUser. The user's messages align
 * right on a translucent violet fill, and replies align left on a faint white fill.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerViolet

/** Une bulle du planificateur IA : mes messages à droite, ses réponses à gauche. */
@Composable
fun PlannerMessageBubble(message: PlannerMessage) {
    // The row spans the full width so the arrangement can push the bubble to either edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start) {
        // The 300 dp cap makes long messages wrap instead of stretching across the screen.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (message.isUser) TogezerViolet.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.06f),
        ) {
            Text(message.text, color = OnBackground, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
        }
    }
}
