package fr.fendaro.togezer.features.social

import fr.fendaro.togezer.model.nouvelIdentifiantDocument

/** État du formulaire d'une bande. */
data class BandFormData(
    val id: String = nouvelIdentifiantDocument(),
    val name: String = "",
    val emoji: String = "\ud83d\udd25",
    val colorHex: String = "#6C5CE7",
    val description: String = "",
    val isFavorite: Boolean = false
)
