package fr.fendaro.togezer.features.extra

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import fr.fendaro.togezer.MainActivity
import fr.fendaro.togezer.R

/**
 * Widget d'écran d'accueil : le prochain plan, les sondages en attente et les points, tels que
 * [WidgetDataWriter] les écrit ; un tap ouvre l'app.
 */
class TogezerWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { manager.updateAppWidget(it, vues(context)) }
    }

    companion object {
        /** Redessine les widgets posés après une écriture de [WidgetDataWriter]. */
        fun rafraichir(context: Context) {
            val manager = AppWidgetManager.getInstance(context.applicationContext) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, TogezerWidgetProvider::class.java))
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, vues(context))
        }

        internal fun vues(context: Context): RemoteViews {
            val prefs = context.getSharedPreferences(WidgetDataWriter.WIDGET_PREFS, Context.MODE_PRIVATE)
            val (titre, date, lieu) = WidgetDataWriter.readNextEvent(context)
            val sondages = prefs.getInt("pending_polls_count", 0)
            return RemoteViews(context.packageName, R.layout.widget_togezer).apply {
                setViewVisibility(R.id.widget_event_section, if (titre.isBlank()) View.GONE else View.VISIBLE)
                setTextViewText(R.id.widget_event_title, titre)
                setTextViewText(R.id.widget_event_detail, listOf(date, lieu).filter { it.isNotBlank() }.joinToString(" · "))
                setViewVisibility(R.id.widget_poll_section, if (sondages > 0) View.VISIBLE else View.GONE)
                setTextViewText(R.id.widget_poll_count, "$sondages")
                setTextViewText(R.id.widget_poll_title, prefs.getString("pending_poll_title", ""))
                setTextViewText(R.id.widget_points, context.getString(R.string.topbar_points, "${prefs.getInt("points_total", 0)}"))
                setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0,
                    Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
        }
    }
}
