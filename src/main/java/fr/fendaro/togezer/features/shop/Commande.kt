/*
 * Value record for one order, with a nullable suivi and a parPoste flag.
 */
package fr.fendaro.togezer.features.shop

data class Commande(
    val id: String, val nom: String, val emoji: String, val prix: Int, val statut: String, val parPoste: Boolean, val suivi: String?
)
