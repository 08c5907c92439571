/*
 * Stores widget data in the private togezer_widget shared preferences and reads the next event
 * back. Each update method writes its keys in one editor, applies it, then calls
 * TogezerWidgetProvider.rafraichir with the same context.
 */
package fr.fendaro.togezer.features.extra

import android.content.Context
import android.util.Log
import kotlin.Triple

object WidgetDataWriter {
    /**
     * Writers and readNextEvent must share this file name, or reads fall back to empty defaults.
     */
    internal const val WIDGET_PREFS = "togezer_widget"

    fun updateNextEvent(context: Context, title: String, date: String, place: String) {
        context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE).edit()
            .putString("next_event_title", title)
            .putString("next_event_date", date)
            .putString("next_event_place", place)
            .putLong("updated_at", System.currentTimeMillis())
            .apply()
        // Runs after apply(), whose in-memory update is already visible to readers.
        TogezerWidgetProvider.rafraichir(context)
        Log.d("Widget", "🟩 Widget data updated: $title")
    }

    /**
     * A null firstTitle is stored as an empty string, not left missing.
     */
    fun updatePendingPolls(context: Context, count: Int, firstTitle: String?) {
        context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE).edit()
            .putInt("pending_polls_count", count)
            .putString("pending_poll_title", firstTitle ?: "")
            .apply()
        TogezerWidgetProvider.rafraichir(context)
    }

    fun updatePoints(context: Context, total: Int, level: Int) {
        context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE).edit()
            .putInt("points_total", total)
            .putInt("points_level", level)
            .apply()
        TogezerWidgetProvider.rafraichir(context)
    }

    /**
     * Returns title, date and place in that order; unwritten keys come back as empty strings.
     */
    fun readNextEvent(context: Context): Triple<String, String, String> {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        return Triple(
            prefs.getString("next_event_title", "") ?: "",
            prefs.getString("next_event_date", "") ?: "",
            prefs.getString("next_event_place", "") ?: ""
        )
    }
}
