package fr.fendaro.togezer.features.transport

// ── Participant origin entry ─────────────────────────────────────────────────

internal data class ParticipantOrigin(
    val uid: String,
    val name: String,
    var address: String,
    var useGPS: Boolean
)
