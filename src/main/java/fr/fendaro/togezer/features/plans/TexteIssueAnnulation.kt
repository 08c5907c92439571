package fr.fendaro.togezer.features.plans

import fr.fendaro.togezer.data.plans.IssueAnnulation

/**
 * Message à afficher après une annulation ou une suppression ; null quand tout s'est fait, l'écran
 * montrant déjà le nouvel état.
 */
internal fun texteIssueAnnulation(issue: IssueAnnulation, isEN: Boolean): String? = when (issue) {
    IssueAnnulation.FAIT -> null
    IssueAnnulation.ECHEC ->
        if (isEN) "The event could not be cancelled. Try again." else "L'événement n'a pas pu être annulé. Réessaie."
    IssueAnnulation.SUSPENDU_SANS_PREVENIR ->
        if (isEN) "The event is suspended, but your guests could not be told." else "L'événement est suspendu, mais tes invités n'ont pas pu être prévenus."
    IssueAnnulation.PREVENUS_NON_SUPPRIME ->
        if (isEN) "Your guests were told, but the event could not be deleted: it stays suspended." else "Tes invités sont prévenus, mais l'événement n'a pas pu être supprimé : il reste suspendu."
}
