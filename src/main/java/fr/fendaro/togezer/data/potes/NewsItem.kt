package fr.fendaro.togezer.data.potes

/**
 * Article d'actualité. `link` vaut "" par défaut.
 */
data class NewsItem(
    val id: String,
    val title: String,
    val source: String,
    val link: String = "",
)
