package fr.fendaro.togezer.model.tchatgz

/** Option d'un [InlinePoll]. */
data class InlinePollOption(val id: String, val text: String)
