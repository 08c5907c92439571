package fr.fendaro.togezer.features.status

import java.util.Calendar
import java.util.Date

/**
 * Possible expiry durations for a presence status.
 */
enum class StatusExpiry(val label: String) {
    ONE_HOUR("1 heure"),
    TONIGHT("Ce soir"),
    TOMORROW("24 heures"),
    SEVEN_DAYS("7 jours");

    /**
     * Returns the wall-clock [Date] at which a status set now with this expiry
     * should be considered expired.
     *
     * - [ONE_HOUR] / [TOMORROW] / [SEVEN_DAYS] = `now + duration`
     * - [TONIGHT]: tomorrow at 00:00 local time.
     */
    fun expiresAt(): Date {
        // Only the TONIGHT branch reads this calendar.
        val cal = Calendar.getInstance()
        return when (this) {
            ONE_HOUR -> Date(System.currentTimeMillis() + 3_600_000L)
            // This is a fixed 24 hours from now, not the next calendar day, despite the name.
            TOMORROW -> Date(System.currentTimeMillis() + 86_400_000L)
            SEVEN_DAYS -> Date(System.currentTimeMillis() + 7L * 86_400_000L)
            // Next local midnight. MILLISECOND is not reset, so the result keeps the current
            // millisecond, up to 999 ms after 00:00:00.
            TONIGHT -> {
                cal.add(Calendar.DATE, 1)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.time
            }
        }
    }
}
