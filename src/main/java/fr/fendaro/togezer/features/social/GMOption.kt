package fr.fendaro.togezer.features.social

// ── GMOption — option de transport ──
data class GMOption(
    val mode: String,
    val duration: Int,
    val durationText: String,
    val distanceText: String?,
    val price: String?,
    val deeplink: String?,
    val steps: List<GMStep>,
    /** The service the option is booked on (shown as "Voir sur …"); blank when unknown. */
    val source: String = "",
)
