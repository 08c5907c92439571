/*
 * Wraps either a contact or a band summary so list rows can read one name, icon, colour and
 * initial without checking the kind. Each property is derived on every read from the wrapped
 * summary, so it follows that summary's current values.
 */
package fr.fendaro.togezer.features.messaging

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

sealed class MessageRecipient {
    data class Contact(val summary: ContactSummary) : MessageRecipient()
    data class Band(val summary: BandSummary) : MessageRecipient()

    /**
     * A band's name is shown behind its emoji, joined by one space.
     */
    val displayName: String get() = when (this) {
        is Contact -> summary.fullName
        is Band -> "${summary.emoji} ${summary.name}"
    }

    val icon: ImageVector get() = when (this) {
        is Contact -> Icons.Default.Person
        is Band -> Icons.Default.Group
    }

    val color: Color get() = when (this) {
        is Contact -> Color(0xFF448AFF)
        is Band -> Color(0xFF4CAF50)
    }

    /**
     * Only the first character is taken and upper-cased; an empty name gives an empty string.
     */
    val initials: String get() = when (this) {
        is Contact -> summary.fullName.take(1).uppercase()
        is Band -> summary.name.take(1).uppercase()
    }
}
