package fr.fendaro.togezer.data.events

/**
 * Verdict sur une date avant de la valider : déjà passée, imminente ou suffisamment lointaine.
 */
sealed class VerdictDate {
    data object Passee : VerdictDate()                    // la date est déjà passée
    /**
     * Minutes left until the date; the thresholds that separate this case from Passee and Ok are
     * set by the caller.
     */
    data class Imminente(val minutes: Int) : VerdictDate() // la date est proche : minutes restantes
    data object Ok : VerdictDate()                        // la date est assez lointaine
}
