package fr.fendaro.togezer.features.social

/** Snapshot d'une bande choisie. */
data class BandeChoisie(val id: String, val nom: String, val emoji: String, val membres: List<String>)
