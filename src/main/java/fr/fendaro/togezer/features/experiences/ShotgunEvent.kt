package fr.fendaro.togezer.features.experiences

// Représente un event Shotgun.
data class ShotgunEvent(
    val id: Int,
    val name: String,
    val description: String,
    val typeOfPlace: String,
    val startTime: String?,
    val url: String?,
    val coverUrl: String?,
    val area: String,
    val venueName: String,
    val minPrice: Double?,
    val currency: String,
    val organizerName: String,
    val artists: List<Pair<String, String?>>,
    val tags: List<String>
)
