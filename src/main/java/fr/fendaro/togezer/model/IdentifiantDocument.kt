package fr.fendaro.togezer.model

import java.util.UUID

/**
 * Nouvel identifiant de document : UUID aléatoire en majuscules.
 */
fun nouvelIdentifiantDocument(): String = UUID.randomUUID().toString().uppercase()
