package fr.fendaro.togezer.features.freemium

/**
 * Niveau tel que renvoyé par <c>GET /api/points/grille</c> : `niveau`/`seuil` sont lus tels quels
 * depuis la grille serveur.
 */
data class NiveauServeur(val niveau: Int, val seuil: Int, val nom: String, val nomEN: String, val emoji: String) {
    /**
     * Returns nomEN when anglais is true, otherwise nom.
     */
    fun libelle(anglais: Boolean) = if (anglais) nomEN else nom
}
