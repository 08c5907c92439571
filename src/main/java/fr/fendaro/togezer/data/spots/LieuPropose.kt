package fr.fendaro.togezer.data.spots

/**
 * Lieu candidat propose a l'ajout : nom, coordonnees et adresse
 * eventuelle ([adresse] peut etre absente).
 */
data class LieuPropose(
    val nom: String,
    val latitude: Double,
    val longitude: Double,
    val adresse: String?,
)
