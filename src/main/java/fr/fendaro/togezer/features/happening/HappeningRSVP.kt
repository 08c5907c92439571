/*
 * Holds one user's response to a happening, with a default for every field.
 */
package fr.fendaro.togezer.features.happening

data class HappeningRSVP(
    val uid: String = "",
    val response: String = "",
    val anonymous: Boolean = false,
    val displayName: String = ""
)
