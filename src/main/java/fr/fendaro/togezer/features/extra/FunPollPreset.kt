/*
 * Pairs a poll format with a prompt text.
 */
package fr.fendaro.togezer.features.extra

data class FunPollPreset(
    val format: FunPollFormat,
    val prompt: String
)
