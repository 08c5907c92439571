package fr.fendaro.togezer.data.events

/**
 * Ce qui décide où chaque commande va en sortie d'un panneau.
 *
 * Une barre tient à deux cases.
 */
object CommandesSortie {

    /** Exactement deux sorties : une validation, et une annulation ou une fermeture. */
    fun estDeuxActions(roles: List<RoleCommande>): Boolean =
        roles.size == 2 &&
            roles.contains(RoleCommande.VALIDATION) &&
            roles.any { it == RoleCommande.ANNULATION || it == RoleCommande.FERMETURE }

    /**
     * À partir de trois, la barre garde les deux premières et met la suite
     * hors barre.
     */
    fun tropDeSorties(roles: List<RoleCommande>): Boolean = roles.size >= 3

    /** La place de chaque commande, dans l'ordre où elles sont proposées. */
    fun placements(roles: List<RoleCommande>): List<CoteBarre> = when {
        // The two-action case is tested first, so a validation goes right and its counterpart
        // left, whatever the order.
        estDeuxActions(roles) ->
            roles.map { if (it == RoleCommande.VALIDATION) CoteBarre.DROITE else CoteBarre.GAUCHE }
        // Three or more roles: indexes 0 and 1 go right, every later one goes off the bar. One
        // role, or two that are not a pair, all go right.
        tropDeSorties(roles) ->
            roles.mapIndexed { i, _ -> if (i < 2) CoteBarre.DROITE else CoteBarre.HORS_BARRE }
        else ->
            roles.map { CoteBarre.DROITE }
    }

    /** Vrai si les placements actuels sont ceux attendus pour ces rôles. */
    fun conforme(roles: List<RoleCommande>, actuels: List<CoteBarre>): Boolean =
        actuels == placements(roles)
}
