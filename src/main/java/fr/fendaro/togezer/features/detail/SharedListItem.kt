/*
 * Holds one list entry's text and author; it starts undone, and a null assignedTo means
 * unassigned.
 */
package fr.fendaro.togezer.features.detail

data class SharedListItem(
    val id: String,
    val text: String,
    val addedBy: String,
    val isDone: Boolean = false,
    val assignedTo: String? = null
)
