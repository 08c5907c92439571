package fr.fendaro.togezer.features.map

import com.google.firebase.Timestamp

/** Présence d'un user sur la carte — position + statut optionnel. */
data class UserPresence(
    val uid: String,
    val name: String,
    val initial: String,
    val latitude: Double,
    val longitude: Double,
    /** Emoji choisi par l'utilisateur. Vide si aucun statut. */
    val statusEmoji: String = "",
    /** Texte libre du statut. Vide si aucun statut. */
    val statusText: String = "",
    val updatedAt: Timestamp? = null
)
