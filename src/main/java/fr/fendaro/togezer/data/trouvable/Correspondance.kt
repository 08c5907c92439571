package fr.fendaro.togezer.data.trouvable

/** Une empreinte trouvée, associée à son compte. */
data class Correspondance(
    val empreinte: String,
    val uid: String,
    val nom: String,
    val photoURL: String?,
    val macarons: Macarons,
)
