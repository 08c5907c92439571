/*
 * Pairs a description with an optional suggested theme, which may be null.
 */
package fr.fendaro.togezer.features.ai

data class EventDescResult(val description: String, val suggestedTheme: String?)
