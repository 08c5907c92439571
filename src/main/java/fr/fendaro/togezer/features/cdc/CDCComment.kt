package fr.fendaro.togezer.features.cdc

import com.google.firebase.Timestamp

/** Un commentaire d'un coup de cœur, tel que stocké dans `cdcs/{id}.comments`. */
data class CDCComment(
    val id: String,
    val authorName: String,
    val text: String,
    val date: Timestamp? = null,
)

/** Une note (1 à 5) d'un utilisateur, tel que stockée dans `cdcs/{id}.ratings`. */
data class CDCRating(val authorID: String, val value: Int)
