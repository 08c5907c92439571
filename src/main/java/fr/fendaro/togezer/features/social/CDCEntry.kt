/*
 * Immutable record of one shared entry: title, address, author, share count and creation time.
 */
package fr.fendaro.togezer.features.social

import java.util.Date

data class CDCEntry(
    val id: String,
    val title: String,
    val address: String,
    val authorName: String,
    val sharedCount: Int,
    val createdAt: Date
)
