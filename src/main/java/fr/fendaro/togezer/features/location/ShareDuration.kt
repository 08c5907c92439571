/*
 * Lists share durations with French and English labels and lengths in seconds; UNTIL_STOP carries
 * zero.
 */
package fr.fendaro.togezer.features.location

enum class ShareDuration(val label: String, val labelEN: String, val seconds: Int) {
    ONE_HOUR   ("1 heure",       "1 hour",    3600),
    TWO_HOURS  ("2 heures",      "2 hours",   7200),
    UNTIL_STOP ("Jusqu'à l'arrêt","Until I stop", 0)
}
