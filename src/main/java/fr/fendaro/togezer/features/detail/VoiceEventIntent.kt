package fr.fendaro.togezer.features.detail

/** Champs d'un événement décrit en une phrase, tels que l'analyse les renvoie (vides si absents). */
data class VoiceEventIntent(
    val title: String,
    val date: String,
    val time: String,
    val place: String,
    val description: String,
)
