/*
 * A bed slot of one BedType, with an optional room and its occupants.
 */
package fr.fendaro.togezer.features.detail

data class SleepingSlot(
    val id: String,
    val type: BedType,
    val room: String = "",
    val occupants: List<String> = emptyList(),
)
