package fr.fendaro.togezer.features.potes

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.data.bandes.Dissolution
import fr.fendaro.togezer.data.potes.InvitationEnAttente
import fr.fendaro.togezer.data.tchatgz.EtatBande
import fr.fendaro.togezer.data.user.ProfilsPublics

/**
 * Data class pour l'UI
 */
data class BandeUI(
    val id: String,
    val name: String,
    val emoji: String,
    val membersCount: Int,
    val color: Color,
    val pendingCount: Int = 0,
    val pendingInvites: List<InvitationEnAttente> = emptyList(),
    val actif: Boolean = true,
    val memberUIDs: List<String> = emptyList(),
    val ownerUID: String? = null,
    /** Dissolution planifiée au niveau bande. null = aucune. */
    val dissolution: Dissolution? = null
) {
    /** Nom à afficher, calculé via [EtatBande] selon que la bande est active
     *  et qu'une dissolution est programmée. */
    fun nomAffiche(suffixeInactive: String, suffixeDissolution: String? = null): String =
        EtatBande(id, name, actif, dissolution != null).nomAffiche(suffixeInactive, suffixeDissolution)

    /** Libellé "N membre(s)" dans la langue active. */
    fun membres(isEN: Boolean): String = if (isEN) {
        "$membersCount member" + if (membersCount > 1) "s" else ""
    } else {
        "$membersCount membre" + if (membersCount > 1) "s" else ""
    }

    /** Libellé "N invitation(s) en attente" — null si rien en attente. */
    fun enAttente(isEN: Boolean): String? {
        // Zero or a negative count yields null, so callers can skip the label entirely instead of
        // showing "0 invitation en attente".
        if (pendingCount <= 0) return null
        // Plural "s" only when the count exceeds one: 1 gives "1 pending invite", 3 gives "3
        // pending invites". In French the suffix goes on "invitation" before " en attente", not at
        // the end of the label.
        return if (isEN) {
            "$pendingCount pending invite" + if (pendingCount > 1) "s" else ""
        } else {
            "$pendingCount invitation" + (if (pendingCount > 1) "s" else "") + " en attente"
        }
    }
}

/** Noms connus des membres (profils publics déjà lus), dans l'ordre des uid. */
val BandeUI.memberNames: List<String> get() = memberUIDs.mapNotNull { ProfilsPublics.nomEnCache(it) }
