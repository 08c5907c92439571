package fr.fendaro.togezer.data.bandes

import com.google.firebase.Timestamp
import org.json.JSONObject

// La lecture de la dissolution d'une bande : purement déterministe, sans écriture.
object DissolutionBande {

    /** Le type du ping posé à l'annonce d'une dissolution. */
    const val TYPE_DISSOLUTION = "bande_dissolution"

    /** Le type du ping une fois la bande dissoute. */
    const val TYPE_DISSOUTE = "bande_dissoute"

    const val CODE_RESEAU = -1

    /**
     * Lit une entrée de dissolution. null si ce n'est pas une map ou si l'échéance
     * n'est ni un Timestamp ni un nombre de millisecondes.
     */
    fun depuis(valeur: Any?): Dissolution? {
        @Suppress("UNCHECKED_CAST")
        val obj = valeur as? Map<String, Any?> ?: return null
        // The deadline may be a Firestore Timestamp or raw milliseconds. Any other type, or a
        // missing value, rejects the whole entry.
        val echéance = when (val prix = obj["echeance"]) {
            is Timestamp -> prix.toDate().time
            is Number -> prix.toLong()
            else -> return null
        }
        // A blank value or a non-string initiator becomes null rather than an empty id.
        val parUid = (obj["parUID"] as? String)?.takeIf { it.isNotBlank() }
        return Dissolution(parUid, echéance)
    }

    /**
     * Les gestes à offrir selon le type du ping ; null si le ping n'est pas
     * actionnable, sans contexte, ou d'un autre type.
     */
    fun gestes(type: String, actionable: Boolean, contextId: String?): GestesDissolution? {
        // These guards run before the type is checked, so a ping that is not actionable never
        // offers gestures, whatever its type.
        if (!actionable || contextId.isNullOrBlank()) return null
        return when (type) {
            TYPE_DISSOLUTION -> GestesDissolution.REPRENDRE_OU_LAISSER
            TYPE_DISSOUTE -> GestesDissolution.EFFACER_OU_GARDER
            else -> null
        }
    }

    /** L'issue d'une reprise, d'après la réponse du serveur. */
    fun issueReprise(r: Reponse071): IssueReprise = when {
        // ok takes priority over any raison. Unknown reasons fall to ECHEC, the only issue for
        // which cloreApres returns false.
        r.ok -> IssueReprise.REPRISE
        r.raison == "deja_reprise" -> IssueReprise.DEJA_REPRISE
        r.raison == "trop_tard" -> IssueReprise.TROP_TARD
        r.raison == "pas_de_dissolution" -> IssueReprise.PLUS_DE_DISSOLUTION
        else -> IssueReprise.ECHEC
    }

    /** Faut-il clore après une reprise : oui, sauf en cas d'ECHEC. */
    fun cloreApres(issue: IssueReprise): Boolean = issue != IssueReprise.ECHEC

    /** L'issue d'une dissolution, d'après la réponse du serveur. */
    fun issueDissolution(r: Reponse071): IssueDissolution = when {
        // When ok, any statut other than "dissoute", including a missing one, counts as still in
        // the waiting period.
        !r.ok -> IssueDissolution.ECHEC
        r.statut == "dissoute" -> IssueDissolution.DISSOUTE
        else -> IssueDissolution.PERIODE
    }

    /** La `raison` portée dans un corps d'erreur JSON, null si absente ou illisible. */
    fun raisonDuCorps(corps: String?): String? = corps?.let {
        // optString gives "" for a missing key, which takeIf turns into null. A body that is not a
        // JSON object also gives null.
        runCatching { JSONObject(it).optString("raison") }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
