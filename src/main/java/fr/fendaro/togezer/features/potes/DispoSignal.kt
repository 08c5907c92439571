/*
 * Models a time-limited availability signal posted to a band. Responses are keyed by string and
 * tallied into a short summary.
 */
package fr.fendaro.togezer.features.potes

data class DispoSignal(
    val id: String,
    val authorUID: String,
    val authorName: String,
    val bandId: String,
    val bandName: String,
    val message: String,
    val emoji: String,
    val expiresAt: Long,           // epoch ms
    val responses: Map<String, String> = emptyMap(),
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Rechecked against the clock on every read. A signal whose expiresAt equals now is not yet
     * expired.
     */
    val isExpired: Boolean get() = expiresAt < System.currentTimeMillis()
    /**
     * Only exact "yes" or "maybe" values are counted; any other response value is ignored.
     */
    val yesCount: Int get() = responses.values.count { it == "yes" }
    val maybeCount: Int get() = responses.values.count { it == "maybe" }
    /**
     * Two yes and one maybe give "✅ 2  🤔 1"; zero of both gives the waiting text.
     */
    val summary: String get() {
        val parts = mutableListOf<String>()
        if (yesCount > 0) parts += "✅ $yesCount"
        if (maybeCount > 0) parts += "🤔 $maybeCount"
        return if (parts.isEmpty()) "En attente…" else parts.joinToString("  ")
    }
}
