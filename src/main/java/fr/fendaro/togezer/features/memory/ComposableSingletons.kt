package fr.fendaro.togezer.features.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import fr.fendaro.togezer.ui.theme.TogezerViolet

/** Contenu du bouton de retour de l'écran souvenir. */
internal val RetourButtonContent: @Composable RowScope.() -> Unit = {
    Text("← Retour", color = Color.White.copy(alpha = 0.5f))
}

/** Contenu du bouton de copie pour partage. */
internal val CopyToShareButtonContent: @Composable RowScope.() -> Unit = {
    Text("📋 Copier pour partager", color = TogezerViolet, fontWeight = FontWeight.Bold)
}
