package fr.fendaro.togezer.features.tchatgz

/**
 * Identité d'une CONVERSATION (son emoji + son nom).
 */
data class IdentiteConversation(val emoji: String, val nom: String)
