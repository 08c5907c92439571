package fr.fendaro.togezer.features.extra

/** Un item de rotation de taches */
data class RotationItem(
    val id: String,
    val title: String,
    val members: List<String>,      // uids des membres participant
    val currentIndex: Int,          // index du membre actif
    val frequency: String
)
