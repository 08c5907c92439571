/*
 * Click handler that passes this band straight to the open-panel callback, with no state changes.
 */
package fr.fendaro.togezer.features.potes

internal class BandesContentOpenPanelAction(
    private val onOuvrirPanneau: (BandeUI) -> Unit,
    private val bande: BandeUI,
) : () -> Unit {

    override operator fun invoke() {
        onOuvrirPanneau(bande)
    }
}
