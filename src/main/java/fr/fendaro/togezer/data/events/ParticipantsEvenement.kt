package fr.fendaro.togezer.data.events

import java.util.UUID

/**
 * Maintient le **créateur** de l'événement comme participant organisateur.
 *
 * Le créateur absent de la liste y est ajouté en tête ; s'il y figure déjà,
 * il est seulement marqué organisateur. L'appariement se fait sur le
 * `firebaseUID`.
 *
 * Pure : sans SDK Firebase ni Android, testable sur la JVM.
 */
object ParticipantsEvenement {

    /** Les deux champs Firestore à écrire depuis une liste de participants. */
    data class Champs(
        val participants: List<Map<String, Any?>>,
        val participantUIDs: List<String>,
    )

    /** `UUID` en majuscules. */
    private fun nouvelId(): String = UUID.randomUUID().toString().uppercase()

    /**
     * La liste de participants **avec** le créateur comme organisateur.
     *
     * - Créateur déjà présent (appariement `firebaseUID`) et déjà organisateur
     *   → liste **intacte** ; sinon sa carte est marquée organisateur.
     * - Créateur absent et `uid` non vide → inséré **en tête** :
     *   `[ organisateur ] + liste`.
     * - `uid` nul/vide → liste **inchangée**.
     *
     * Ne déduplique pas par nom : seul `firebaseUID` fait foi.
     */
    fun avecOrganisateur(
        liste: List<Map<String, Any?>>,
        uid: String?,
        nom: String?,
        genererId: () -> String = ::nouvelId,
    ): List<Map<String, Any?>> {
        /**
         * A blank or missing uid can never be matched or inserted, so the caller's list is
         * returned as the same object with no organiser added.
         */
        if (uid.isNullOrBlank()) return liste

        /**
         * Only the first card carrying this uid is considered; any later duplicates are left as
         * they are.
         */
        val index = liste.indexOfFirst { it["firebaseUID"] == uid }
        if (index >= 0) {
            // When nothing needs to change, the same list instance is returned, so callers can see
            // that no rewrite is needed.
            if (liste[index]["isOrganizer"] == true) return liste
            // Only the matched card gains isOrganizer = true; its other keys, and every other
            // card, are kept as they were.
            return liste.mapIndexed { i, p -> if (i == index) p + ("isOrganizer" to true) else p }
        }

        /**
         * The default organiser card: the name is trimmed (null becomes ""), the rsvp is "yes" and
         * location sharing is "never". For example, a name of "  Léa " and a uid of "u1" produce
         * name "Léa" with firebaseUID "u1".
         */
        val organisateur = linkedMapOf(
            "id" to genererId(),
            "name" to nom.orEmpty().trim(),
            "contact" to "",
            "rsvp" to "yes",
            "isOrganizer" to true,
            "firebaseUID" to uid,
            "locationShare" to "never",
        )
        /**
         * Prepending makes the organiser the first element, so [A, B] becomes [organiser, A, B].
         */
        return listOf(organisateur) + liste
    }

    /**
     * Les `firebaseUID` non vides de la liste, **dédupliqués**.
     */
    fun uidsParticipants(liste: List<Map<String, Any?>>): List<String> =
        liste.mapNotNull { (it["firebaseUID"] as? String)?.takeIf(String::isNotBlank) }.distinct()

    /** Champs de **création**. */
    fun champsCreation(
        liste: List<Map<String, Any?>>,
        uid: String?,
        nom: String?,
        genererId: () -> String = ::nouvelId,
    ): Champs {
        // participantUIDs is derived from the completed list, so the creator's uid is always
        // included when it is not blank.
        val complete = avecOrganisateur(liste, uid, nom, genererId)
        return Champs(complete, uidsParticipants(complete))
    }

    /**
     * Champs de **modification**.
     *
     * Le `participantUIDs` est la **fusion** du `participantUIDs` déjà stocké
     * (UIDs vides écartés) et des `firebaseUID` de la liste envoyée,
     * dédupliqués — **jamais** remplacé comme à la création.
     *
     * Le créateur n'est forcé dans `participants` que si l'organisateur stocké
     * est non vide **et** égal à l'UID de la session.
     */
    fun champsModification(
        stockes: List<Map<String, Any?>>,
        uidsStockes: List<String>,
        organisateurStocke: String?,
        uidSession: String?,
        nom: String?,
        genererId: () -> String = ::nouvelId,
    ): Champs {
        // A session that is not the stored organiser never adds itself as organiser on an edit.
        val participants =
            if (!organisateurStocke.isNullOrBlank() && organisateurStocke == uidSession) {
                avecOrganisateur(stockes, uidSession, nom, genererId)
            } else {
                stockes
            }

        // distinct() garde l'ordre de première apparition.
        val uids = (uidsStockes.filter { it.isNotBlank() } + uidsParticipants(participants))
            .distinct()

        // For example, stored ["a", ""] and card uids ["b", "a"] give ["a", "b"]. UIDs that were
        // removed from the cards stay in participantUIDs.
        return Champs(participants, uids)
    }

    /**
     * Lit une liste native Firestore : seules les cartes sont gardées, leurs
     * clés converties en chaîne.
     */
    @Suppress("UNCHECKED_CAST")
    fun lireNatif(participants: Any?): List<Map<String, Any?>> =
        (participants as? List<*> ?: emptyList<Any>()).mapNotNull { brut ->
            (brut as? Map<Any?, Any?>)?.entries?.associate { (k, v) -> k.toString() to v }
        }
}
