/*
 * Holds an analysis as a summary text plus lists of imbalances and suggestions.
 */
package fr.fendaro.togezer.features.ai

data class ColocAnalysisResult(val summary: String, val imbalances: List<String>, val suggestions: List<String>)
