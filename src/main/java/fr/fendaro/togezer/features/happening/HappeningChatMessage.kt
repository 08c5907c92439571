/*
 * Holds one chat message of a happening; every field has a default, so it can be built with no
 * arguments.
 */
package fr.fendaro.togezer.features.happening

import java.util.Date

data class HappeningChatMessage(
    val id: String = "",
    val authorUID: String = "",
    val authorName: String = "",
    val anonymous: Boolean = false,
    val text: String = "",
    val mediaURL: String? = null,
    val createdAt: Date = Date(),
) {
    /**
     * Shows the fixed label "Anonyme" instead of authorName when anonymous is true.
     */
    val displayAuthor: String
        get() = if (anonymous) "Anonyme" else authorName
}
