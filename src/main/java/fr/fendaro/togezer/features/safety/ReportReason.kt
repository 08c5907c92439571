/*
 * Lists the reasons a report can be filed, each with a stored key, an emoji, a French label and an
 * urgency flag that only CHILD_EXPLOITATION sets.
 */
package fr.fendaro.togezer.features.safety

enum class ReportReason(
    val key: String,
    val emoji: String,
    val label: String,
    val urgent: Boolean = false
) {
    SPAM("spam", "📨", "Spam"),
    HARASSMENT("harassment", "🚫", "Harcèlement"),
    INAPPROPRIATE("inappropriate", "⛔", "Contenu inapproprié"),
    CHILD_EXPLOITATION("child_exploitation", "🛡️", "⚠️ Exploitation de mineur", urgent = true),
    OTHER("other", "💬", "Autre")
}
