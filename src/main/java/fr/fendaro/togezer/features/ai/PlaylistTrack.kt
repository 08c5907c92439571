/*
 * Holds one playlist track as three plain strings: title, artist and energy.
 */
package fr.fendaro.togezer.features.ai

data class PlaylistTrack(val title: String, val artist: String, val energy: String)
