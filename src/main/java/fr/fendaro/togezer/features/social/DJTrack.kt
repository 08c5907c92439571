/*
 * Immutable value for a proposed track, holding its vote count, the list of voters and an energy
 * label.
 */
package fr.fendaro.togezer.features.social

data class DJTrack(
    val id: String,
    val title: String,
    val artist: String,
    val addedBy: String,
    val votes: Int,
    val voters: List<String>,
    val energy: String,
)
