package fr.fendaro.togezer.data.tchatgz

import java.util.Calendar
import java.util.Date

/** Fenêtre de recherche des messages. */
object RechercheMessages {
    /** Date la plus ancienne retenue : [maintenant] moins [jours] jours (0 ou moins : [maintenant]). */
    fun borne(maintenant: Date, jours: Int): Date =
        Calendar.getInstance().apply { time = maintenant; add(Calendar.DAY_OF_YEAR, -jours.coerceAtLeast(0)) }.time
}
