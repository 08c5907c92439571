package fr.fendaro.togezer.features.social

/** Modèle Band public. */
data class PublicBand(
    val id: String,
    val name: String,
    val description: String = "",
    val mode: String = "open",
    val tags: List<String> = emptyList(),
    val memberCount: Int = 0,
    val aiModerationThreshold: Int = 40,
    val myRole: String? = null
)
