/*
 * Immutable data class grouping a live input's id, RTMPS URL and key, watch URL and HLS URL as
 * plain strings.
 */
package fr.fendaro.togezer.features.happening

data class LiveSession(
    val liveInputId: String,
    val rtmpsUrl: String,
    val rtmpsKey: String,
    val watchUrl: String,
    val hlsUrl: String
)
