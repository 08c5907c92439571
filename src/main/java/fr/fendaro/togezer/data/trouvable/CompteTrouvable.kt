/*
 * Holds one findable account's uid, name, optional photo URL and macarons.
 */
package fr.fendaro.togezer.data.trouvable

data class CompteTrouvable(
    val uid: String,
    val nom: String,
    val photoURL: String?,
    val macarons: Macarons,
)
