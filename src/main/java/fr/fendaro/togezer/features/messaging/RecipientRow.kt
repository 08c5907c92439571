/*
 * Two small building blocks for the messaging screens: a tappable recipient row and the body of a
 * direct message. The row takes its colour, initials and name from the MessageRecipient, whether
 * contact or band, and tints its background when selected. The body shows attachment markers
 * before the text.
 */
package fr.fendaro.togezer.features.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Une ligne de destinataire sélectionnable : initiale teintée, nom, sous-titre
@Composable
internal fun RecipientRow(recipient: MessageRecipient, selected: Boolean, subtitle: String, onClick: () -> Unit) {
    // Both kinds carry a summary id, which is used only in the test tag.
    val id = when (recipient) {
        is MessageRecipient.Contact -> recipient.summary.id
        is MessageRecipient.Band -> recipient.summary.id
    }
    // A selected row shows the recipient colour at 25% alpha behind the whole row; unselected rows
    // stay transparent.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) recipient.color.copy(alpha = 0.25f) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(8.dp).testTag("Recipient.$id"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp).background(recipient.color.copy(alpha = 0.2f), CircleShape), contentAlignment = Alignment.Center) {
            Text(recipient.initials, color = recipient.color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Column {
            Text(recipient.displayName, color = Color.White)
            // The subtitle line is drawn even when its text is empty.
            Text(subtitle, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        }
    }
}

// Le contenu d'un message direct : photo et note vocale signalées, puis le texte
@Composable
internal fun MessageBody(msg: DirectMessage) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        // A message with a photo and blank text shows only the photo marker; both markers always
        // come before any text.
        if (msg.hasPhoto) Text("📷 Photo", color = Color.White, fontSize = 13.sp)
        if (msg.hasVoiceNote) Text("🎤 Note vocale", color = Color.White, fontSize = 13.sp)
        // Blank text, including text that is only whitespace, is not drawn.
        if (msg.text.isNotBlank()) Text(msg.text, color = Color.White, fontSize = 14.sp)
    }
}
