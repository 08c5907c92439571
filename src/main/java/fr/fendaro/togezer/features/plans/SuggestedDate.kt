/*
 * A candidate date kept as a yyyy-MM-dd string with a label, a count and a weekend flag, which can
 * be turned into a Calendar.
 */
package fr.fendaro.togezer.features.plans

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class SuggestedDate(
    val dateStr: String,
    val label: String,
    val availableCount: Int,
    val isWeekend: Boolean
) {
    fun toCalendar(): Calendar {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        // If parsing throws or returns null, the Calendar keeps the current time.
        try { cal.time = sdf.parse(dateStr) ?: cal.time } catch (e: Exception) { }
        return cal
    }
}
