/*
 * Persists a signup timestamp, a session counter and two band-suggestion keys in one
 * SharedPreferences file, and turns them into suggestions for the UI. trackSignup and trackSession
 * write the counters, which daysSinceSignup and sessionCount read back for enrichedSuggestions to
 * choose cards by day window and session count. shouldSuggestBand proposes a band for an event
 * unless that title was the last one proposed or the dismissed flag is set. dismissBandSuggestion
 * sets that flag and resetSessionFlags clears it. Every write uses apply(), so it is written
 * asynchronously.
 */
package fr.fendaro.togezer.data

import android.content.Context
import android.content.SharedPreferences

import kotlin.ranges.coerceAtLeast

/**
 * Tracks user state and suggests actions based on engagement level.
 */
object ProgressiveEnrichment {

    private const val PREFS = "togezer_enrichment"
    private const val KEY_SIGNUP_DATE = "signup_date"
    private const val KEY_SESSION_COUNT = "session_count"
    private const val KEY_LAST_BAND_SUGGESTION = "last_band_suggestion_event"
    private const val KEY_BAND_DISMISSED = "band_suggestion_dismissed"

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, 0)

    // ── Tracking ──────────────────────────────────────────────

    fun trackSignup(ctx: Context) {
        val p = prefs(ctx)
        // A stored 0 means no signup yet, so only the first call records a timestamp and later
        // calls keep it.
        if (p.getLong(KEY_SIGNUP_DATE, 0) == 0L) {
            p.edit().putLong(KEY_SIGNUP_DATE, System.currentTimeMillis()).apply()
        }
    }

    fun trackSession(ctx: Context) {
        val p = prefs(ctx)
        val count = p.getInt(KEY_SESSION_COUNT, 0) + 1
        p.edit().putInt(KEY_SESSION_COUNT, count).apply()
    }

    fun resetSessionFlags(ctx: Context) {
        // Only the dismissed flag is cleared; the last suggested title stays, so that same event
        // is still not proposed again.
        prefs(ctx).edit().putBoolean(KEY_BAND_DISMISSED, false).apply()
    }

    fun daysSinceSignup(ctx: Context): Int {
        val signup = prefs(ctx).getLong(KEY_SIGNUP_DATE, 0)
        // With no recorded signup this returns 0, the same as a signup earlier today.
        if (signup == 0L) return 0
        // Integer division floors the elapsed milliseconds by 86,400,000; for example, 47 hours
        // gives 1. coerceAtLeast keeps the result at 0 if the clock is now earlier than the stored
        // time.
        return ((System.currentTimeMillis() - signup) / (24 * 60 * 60 * 1000)).toInt().coerceAtLeast(0)
    }

    fun sessionCount(ctx: Context): Int {
        return prefs(ctx).getInt(KEY_SESSION_COUNT, 0)
    }

    // ── Band suggestions ──────────────────────────────────────

    data class BandSuggestion(
        val name: String,
        val emoji: String,
        val participantNames: List<String>,
    )

    /** Suggest creating a band from an event's participants */
    fun shouldSuggestBand(ctx: Context, eventTitle: String, participantNames: List<String>): BandSuggestion? {
        /**
         * Fewer than three names returns null before any preference is read or written. Only the
         * most recent title is stored, so switching between events A, B and back to A proposes A
         * again.
         */
        if (participantNames.size < 3) return null
        val p = prefs(ctx)

        // Already suggested for this event
        if (p.getString(KEY_LAST_BAND_SUGGESTION, "") == eventTitle) return null

        // Already dismissed this session
        if (p.getBoolean(KEY_BAND_DISMISSED, false)) return null

        // Mark as suggested
        p.edit().putString(KEY_LAST_BAND_SUGGESTION, eventTitle).apply()

        /**
         * For example, 4 participants and the title "Brunch" give "Les 4 de Brunch", with 🍽️ from
         * suggestedEmoji.
         */
        val name = if (eventTitle.isBlank()) "Les ${participantNames.size} potes"
                   else "Les ${participantNames.size} de $eventTitle"

        return BandSuggestion(
            name = name,
            emoji = suggestedEmoji(eventTitle),
            participantNames = participantNames,
        )
    }

    fun dismissBandSuggestion(ctx: Context) {
        // Blocks every band suggestion, whatever the event, until resetSessionFlags runs.
        prefs(ctx).edit().putBoolean(KEY_BAND_DISMISSED, true).apply()
    }

    /**
     * The branches are tested in order and the first match wins, so "Soirée foot" gets 🎉 rather
     * than ⚽.
     */
    private fun suggestedEmoji(title: String): String {
        val t = title.lowercase()
        return when {
            "soirée" in t || "party" in t -> "🎉"
            "brunch" in t || "resto" in t || "dîner" in t -> "🍽️"
            "week-end" in t || "voyage" in t || "trip" in t -> "✈️"
            "sport" in t || "foot" in t -> "⚽"
            "anniv" in t || "birthday" in t -> "🎂"
            else -> "👥"
        }
    }

    // ── Progressive reward suggestions ────────────────────────

    data class EnrichedSuggestion(
        val emoji: String,
        val titleFR: String,
        val subtitleFR: String,
        val action: String,
    )

    /**
     * The windows overlap and cards are added in block order. Day 7 with 5 or more sessions yields
     * three cards: photo, profile and challenges. Days 0–1, and days 8–13 with fewer than 5
     * sessions, yield an empty list.
     */
    fun enrichedSuggestions(ctx: Context): List<EnrichedSuggestion> {
        val day = daysSinceSignup(ctx)
        val sessions = sessionCount(ctx)
        val suggestions = mutableListOf<EnrichedSuggestion>()

        // Day 2-3: nudge band creation
        if (day in 2..3) {
            suggestions.add(EnrichedSuggestion(
                emoji = "👥",
                titleFR = "Tes potes de la dernière sortie attendent une bande",
                subtitleFR = "Crée une bande en 1 tap",
                action = "create-band"
            ))
        }

        // Day 4-7: first cdc suggestion
        if (day in 4..7) {
            suggestions.add(EnrichedSuggestion(
                emoji = "📸",
                titleFR = "Ajoute ta première photo souvenir",
                subtitleFR = "Les coups de cœur, ce sont les lieux et les restos que tu recommandes a tes potes",
                action = "create-cdc"
            ))
            suggestions.add(EnrichedSuggestion(
                emoji = "✨",
                titleFR = "Complète ton profil pour +50 points",
                subtitleFR = "Photo, bio, centres d'intérêt",
                action = "complete-profile"
            ))
        }

        // Week 2+: engage with challenges
        if (day >= 7 && sessions >= 5) {
            suggestions.add(EnrichedSuggestion(
                emoji = "🏆",
                titleFR = "Tu connais les défis de la semaine ?",
                subtitleFR = "Gagne des points et des récompenses réelles",
                action = "challenges"
            ))
        }

        // Week 3+: introduce the orchestrator
        if (day >= 14) {
            suggestions.add(EnrichedSuggestion(
                emoji = "🧠",
                titleFR = "TGZ peut organiser pour toi",
                subtitleFR = "Une phrase → 5 propositions → tout est créé",
                action = "orchestrator"
            ))
        }

        return suggestions
    }
}
