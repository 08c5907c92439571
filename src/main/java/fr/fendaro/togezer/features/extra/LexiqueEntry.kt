/*
 * A term with its definition, optional context, author and a Firebase creation time that may be
 * null; upvotes holds strings rather than a count.
 */
package fr.fendaro.togezer.features.extra

import com.google.firebase.Timestamp

data class LexiqueEntry(
    val id: String,
    val term: String,
    val definition: String,
    val context: String?,
    val authorName: String,
    val authorUID: String,
    val upvotes: List<String>,
    val createdAt: Timestamp?
)
