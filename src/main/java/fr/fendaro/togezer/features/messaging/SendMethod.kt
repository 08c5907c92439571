/*
 * Lists the external channels a message can go out on, SMS or Email. Each one has a label to
 * display and a Material icon.
 */
package fr.fendaro.togezer.features.messaging

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Sms
import androidx.compose.ui.graphics.vector.ImageVector

// ── Méthodes d'envoi ──────────────────────────────────────────────────
enum class SendMethod(val label: String, val icon: ImageVector) {
    Sms("SMS", Icons.Default.Sms),
    Email("Email", Icons.Default.Email)
}
