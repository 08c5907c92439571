package fr.fendaro.togezer.features.status

/**
 * Preset de statut prédéfini (emoji + texte + expiry).
 */
data class StatusPreset(
    val id: String,
    val emoji: String,
    val text: String,
    val expiry: StatusExpiry,
)
