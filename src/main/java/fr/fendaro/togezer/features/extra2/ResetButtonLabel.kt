package fr.fendaro.togezer.features.extra2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Label of the reset button.
internal val ResetButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Réinitialiser", color = Color.White, fontWeight = FontWeight.SemiBold)
}
