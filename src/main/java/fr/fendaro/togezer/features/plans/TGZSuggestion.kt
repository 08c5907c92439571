/*
 * Pairs an emoji and an action string with titleFR and titleEN; both subtitles default to null.
 */
package fr.fendaro.togezer.features.plans

data class TGZSuggestion(
    val emoji: String,
    val titleFR: String,
    val titleEN: String,
    val subtitleFR: String? = null,
    val subtitleEN: String? = null,
    val action: String
)
