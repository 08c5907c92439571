package fr.fendaro.togezer.features.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/** Clic sur une cellule emoji : elle devient l'emoji du statut. */
internal fun selectEmoji(emoji: String, selectedEmoji: MutableState<String>): () -> Unit =
    { selectedEmoji.value = emoji }

/** Contenu d'une cellule emoji de la grille. */
@Composable
internal fun emojiLabel(emoji: String) {
    Text(emoji, fontSize = 20.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(6.dp))
}

/** Clic sur un preset : il recopie son emoji, son texte et sa durée, et replie la saisie libre. */
internal fun selectPreset(
    preset: StatusPreset,
    selectedEmoji: MutableState<String>,
    customText: MutableState<String>,
    selectedExpiry: MutableState<StatusExpiry>,
    showCustom: MutableState<Boolean>,
): () -> Unit = {
    selectedEmoji.value = preset.emoji
    customText.value = preset.text
    selectedExpiry.value = preset.expiry
    showCustom.value = false
}

/** Contenu d'une cellule preset : l'emoji au-dessus de son texte. */
@Composable
internal fun presetLabel(preset: StatusPreset) {
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(preset.emoji, fontSize = 24.sp)
        Text(preset.text, color = OnSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Clic sur une durée : elle devient la durée choisie. */
internal class SelectExpiryClick(
    private val selectedExpiry: StatusExpiry,
    private val selectedExpiryDelegate: MutableState<StatusExpiry>,
) : () -> Unit {
    override fun invoke() {
        selectedExpiryDelegate.value = selectedExpiry
    }
}

/** Libellé d'une durée, en gras quand elle est choisie. */
internal fun SelectedExpiryContent(selected: Boolean, expiry: StatusExpiry): @Composable () -> Unit = {
    Text(
        expiry.label,
        color = if (selected) OnBackground else OnSurfaceMuted,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
