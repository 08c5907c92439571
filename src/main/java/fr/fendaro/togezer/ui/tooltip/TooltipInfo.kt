/*
 * Holds one help-bubble text in two languages and picks one by a flag.
 */
package fr.fendaro.togezer.ui.tooltip

/** Texte d'une bulle d'aide, en français et en anglais. */
data class TooltipInfo(val fr: String, val en: String) {
    /**
     * Any caller not asking for English gets French.
     */
    fun text(isEN: Boolean): String = if (isEN) en else fr
}
