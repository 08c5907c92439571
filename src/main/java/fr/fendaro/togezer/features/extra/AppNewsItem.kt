/*
 * Holds one news entry; actionLabel and actionUrl default to null.
 */
package fr.fendaro.togezer.features.extra

data class AppNewsItem(
    val emoji: String,
    val title: String,
    val body: String,
    val actionLabel: String? = null,
    val actionUrl: String? = null,
)
