package fr.fendaro.togezer.features.gamification

import java.util.Date

/**
 * Ensemble des suggestions d'expériences générées pour un voyage.
 */
data class ExperienceSuggestionsDoc(
    val tripId: String,
    val generatedAt: Date,
    val generatedBy: String,
    val suggestions: List<ExperienceOffer>,
    val categories: List<String>,
    val rationale: String,
    val memberUIDs: List<String>,
) {
    /** Vrai si le doc a moins de 24h. */
    fun isFresh(): Boolean =
        System.currentTimeMillis() - generatedAt.time < 24 * 60 * 60 * 1000L
}
