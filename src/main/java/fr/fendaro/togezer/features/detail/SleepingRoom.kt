/*
 * A named room with a capacity and a mutable list of assigned names.
 */
package fr.fendaro.togezer.features.detail

data class SleepingRoom(
    val name: String,
    val capacity: Int,
    val assignedNames: MutableList<String> = mutableListOf(),
)
