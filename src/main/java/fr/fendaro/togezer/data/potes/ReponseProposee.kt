package fr.fendaro.togezer.data.potes

/**
 * Les réponses qu'une invitation peut proposer.
 */
enum class ReponseProposee { REFUSER, PEUT_ETRE, ACCEPTER }
