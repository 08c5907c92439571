package fr.fendaro.togezer.features.profile

// Onglets de l'écran d'édition du profil
enum class EditTab(val label: String) { IDENTITY("Identité"), SETTINGS("Réglages") }
