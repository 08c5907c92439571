/*
 * Lists the moods a coup de cœur can carry, each one an emoji with a label, and draws one mood as
 * a tappable chip.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerPink

/** L'humeur d'un coup de cœur ; son libellé devient un tag du coup de cœur publié. */
enum class CDCMood(val emoji: String, val label: String) {
    Chill("😌", "Chill"), Festif("🎉", "Festif"), Romantique("💕", "Romantique"),
    Gourmand("😋", "Gourmand"), Aventure("🧭", "Aventure"), Culture("🎨", "Culture"),
}

@Composable
fun MoodChip(mood: CDCMood, selected: Boolean, onClick: () -> Unit) {
    // The selected chip uses pink at 30% alpha and the others white at 8%. A tap goes straight to
    // onClick, which leaves the selection state to the caller.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) TogezerPink.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.08f),
    ) {
        Text("${mood.emoji} ${mood.label}", Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color.White, fontSize = 13.sp)
    }
}
