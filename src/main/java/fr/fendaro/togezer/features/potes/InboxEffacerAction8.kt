package fr.fendaro.togezer.features.potes

/**
 * Action d'effacement d'une entrée de la boîte de réception : transmet l'id de l'entrée.
 */
internal class InboxEffacerAction8(
    private val onEffacerEntree: (String) -> Unit,
    private val inbox: InboxUI,
) : () -> Unit {
    override fun invoke() {
        // Called with the id of the entry captured at construction, not the one currently shown,
        // so a stale instance deletes the entry it was built for.
        onEffacerEntree(inbox.id)
    }
}
