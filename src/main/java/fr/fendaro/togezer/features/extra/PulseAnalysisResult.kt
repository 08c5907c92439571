/*
 * Carries hashtag, location and sentiment suggestions; the all-default instance is what
 * PulseAnalyzer returns when analysis fails.
 */
package fr.fendaro.togezer.features.extra

data class PulseAnalysisResult(
    val suggestedHashtags: List<String> = emptyList(),
    val suggestedLocation: String = "",
    val sentiment: String = "neutral"
)
