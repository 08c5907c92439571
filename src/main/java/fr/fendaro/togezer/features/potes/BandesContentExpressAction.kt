/*
 * Forwards a click to the express-event callback, but only when the band is active; otherwise the
 * click does nothing.
 */
package fr.fendaro.togezer.features.potes

internal class BandesContentExpressAction(
    private val bande: BandeUI,
    private val onEvenementExpress: (BandeUI) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        if (bande.actif) onEvenementExpress(bande)
    }
}
