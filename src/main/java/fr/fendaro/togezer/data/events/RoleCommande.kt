package fr.fendaro.togezer.data.events

/**
 * Rôle d'un événement qui porte une **commande**.
 */
enum class RoleCommande { FERMETURE, ANNULATION, VALIDATION }
