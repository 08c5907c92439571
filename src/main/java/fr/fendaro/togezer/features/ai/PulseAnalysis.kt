/*
 * Pairs an optional category with an optional sentiment; either may be null.
 */
package fr.fendaro.togezer.features.ai

data class PulseAnalysis(val category: String?, val sentiment: String?)
