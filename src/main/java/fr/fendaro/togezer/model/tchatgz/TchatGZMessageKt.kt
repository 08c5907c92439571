@file:JvmName("TchatGZMessageKt")

package fr.fendaro.togezer.model.tchatgz

import java.util.UUID

/** Identifiant de message : UUID aleatoire en majuscules. */
fun nouvelIdentifiant(): String = UUID.randomUUID().toString().uppercase()
