package fr.fendaro.togezer

/** Un message du fil de l'assistant d'aide : de l'utilisateur ([isUser]) ou de TGZ. */
data class HelpMessage(val content: String, val isUser: Boolean)
