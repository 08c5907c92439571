package fr.fendaro.togezer.data.events

/**
 * Petit modèle "cagnotte" utilisé par EventsViewModel.
 */
data class FirestoreCagnotte(
    val id: String,
    val title: String,
    val currentAmount: Double = 0.0,
    val targetAmount: Double? = null
)
