package fr.fendaro.togezer.features.location

// Modèle interne
internal data class TogezerContactItem(
    val uid: String,
    val name: String,
    val avatarEmoji: String,
)
