package fr.fendaro.togezer.features.social

/** Filtre photo : identifiant, libellé et valeurs du filtre. */
data class PhotoFilter(
    val id: String,
    val label: String,
    val values: FloatArray
)
