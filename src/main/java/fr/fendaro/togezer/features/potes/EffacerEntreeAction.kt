/*
 * Callback that passes the bound inbox entry's id to onEffacerEntree when invoked.
 */
package fr.fendaro.togezer.features.potes

internal class EffacerEntreeAction(
    private val onEffacerEntree: (String) -> Unit,
    private val inbox: InboxUI,
) : () -> Unit {
    override fun invoke() {
        onEffacerEntree(inbox.id)
    }
}
