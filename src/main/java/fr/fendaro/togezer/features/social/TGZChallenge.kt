package fr.fendaro.togezer.features.social

// ── Models ─────────────────────────────────────────────────────────────────────

data class TGZChallenge(
    val id: String,
    val creatorName: String,
    val eventTitle: String,
    val category: String,
    val score: Int,
    val emoji: String,
    val text: String,
    val photoURL: String?,
    val likes: Int,
    val responses: Int,
    var hasLiked: Boolean = false,
    var hasAccepted: Boolean = false
)
