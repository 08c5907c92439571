/*
 * Describes one activity-feed item tagged with one of four kinds, with its date shown as short
 * French text.
 */
package fr.fendaro.togezer.features.social

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class ActivityEntry(
    val id: String,
    val emoji: String,
    val title: String,
    val subtitle: String,
    val date: Date,
    val kind: Kind
) {
    enum class Kind { NewCDC, NewPulse, NewEvent, NewMember }

    /**
     * Recomputed on each read; for example "5 mars 14:30".
     */
    val dateFormatted: String
        get() = SimpleDateFormat("d MMM HH:mm", Locale.FRANCE).format(date)
}
