package fr.fendaro.togezer.model.pulse

import fr.fendaro.togezer.model.tchatgz.MessageContext

/**
 * Forme effective écrite sur un pulse : le triplet
 * (`visibility` / `bandID` / `sharedWith`) + l'`audienceUIDs` calculée.
 *
 * Pour une bande, `visibility` porte la clé de la conversation de la bande,
 * obtenue via [fr.fendaro.togezer.model.tchatgz.MessageContext.conversationBande],
 * et `bandID` son identifiant.
 */
data class FormePulse(
    val visibility: String,
    val bandID: String?,
    val sharedWith: List<String>,
    val audienceUIDs: List<String>,
)

/**
 * Forme le pulse pour une [audience] donnée, selon les membres résolus par
 * l'appelant (contacts / bande sélectionnée).
 *
 * Elle ne JETTE pas : elle renvoie `null` quand `auteur` est blanc, quand les
 * contacts ou les membres de la bande sont absents, quand l'identifiant de
 * bande est blanc ou que sa conversation ne peut pas être construite, ou quand
 * la sélection ne retient aucun destinataire hors de l'auteur.
 *
 * L'auteur est dédupliqué d'office : il figurera une fois dans l'audience.
 */
fun formePulse(
    audience: AudiencePulse,
    auteur: String,
    idBande: String? = null,
    membresBande: List<String>? = null,
    contacts: List<String>? = null,
    sharedWith: List<String> = emptyList(),
): FormePulse? {
    val moi = auteur.trim()
    // Sans auteur identifié, aucune audience ne peut être calculée.
    if (moi.isEmpty()) return null

    return when (audience) {
        AudiencePulse.PUBLIC -> FormePulse("everyone", null, emptyList(), listOf(moi))

        AudiencePulse.PRIVE -> FormePulse("private", null, emptyList(), listOf(moi))

        AudiencePulse.CONTACTS -> {
            // Contacts absents : on N'INVENTE PAS une audience.
            val cercle = contacts ?: return null
            // The author is removed here and put back first by formePulseAudienceDe. For example,
            // author "a" and contacts [" b", "a", ""] give ["a", "b"].
            val chez = formePulsePropre(cercle).filter { it != moi }
            FormePulse(
                visibility = "contacts",
                bandID = null,
                sharedWith = emptyList(),
                audienceUIDs = formePulseAudienceDe(moi, chez),
            )
        }

        AudiencePulse.BANDE -> {
            // A null idBande is treated like a blank one and leads to null. Trimming means " x "
            // and "x" name the same band.
            val bande = (idBande ?: "").trim()
            if (bande.isEmpty()) return null
            // Membres absents : on N'INVENTE PAS un pulse dont l'audience
            // serait vide.
            val membres = membresBande ?: return null
            // `conversationBande` peut jeter : l'échec donne `null`.
            val chez = runCatching {
                // The band's conversation key becomes the visibility, so the pulse's visibility
                // depends on how MessageContext builds that key.
                MessageContext.conversationBande(bande).uniqueKey
            }.getOrNull() ?: return null
            FormePulse(
                visibility = chez,
                bandID = bande,
                sharedWith = emptyList(),
                audienceUIDs = formePulseAudienceDe(moi, formePulsePropre(membres)),
            )
        }

        AudiencePulse.SELECTION -> {
            // distinct runs after trimming, so " b" and "b" count once. Only the author listed, or
            // nothing listed, yields an empty list, and the function returns null.
            val partages = formePulsePropre(sharedWith).distinct().filter { it != moi }
            // Aucun destinataire hors de l'auteur : pas de pulse.
            if (partages.isEmpty()) return null
            FormePulse(
                visibility = "selected",
                bandID = null,
                sharedWith = partages,
                audienceUIDs = formePulseAudienceDe(moi, partages),
            )
        }
    }
}

/**
 * A null list behaves as empty. Entries are trimmed and blanks dropped, but duplicates stay; the
 * caller or formePulseAudienceDe removes them.
 */
private fun formePulsePropre(liste: List<String>?): List<String> =
    (liste ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }

/**
 * distinct keeps the first occurrence, so the author is always the first UID in the result.
 */
private fun formePulseAudienceDe(moi: String, chez: List<String>): List<String> {
    val audience = buildList {
        add(moi)
        addAll(chez)
    }
    // Dédupliquer : chaque UID n'apparaît qu'une fois.
    return audience.distinct()
}
