/*
 * Cancels a pending band invitation in two stages: annuler posts the token to the server's cancel
 * endpoint and reduces the result to a status code, then passes that code to
 * IssueAnnulation.decider. Only when the chosen outcome's reecritureLocale flag is set does
 * retirerLocalement remove the matching entry from the group's pendingInvites array in Firestore.
 * The server call always runs before the local cleanup, so a card is dropped only once the
 * server's verdict is known. A failed cleanup is logged and swallowed, so it never changes the
 * outcome or message returned.
 */
package fr.fendaro.togezer.data.potes

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Les effets de bord de l'annulation d'une invitation : annuler le jeton CÔTÉ
 * SERVEUR et nettoyer `pendingInvites`. La décision, elle, est dans
 * [IssueAnnulation].
 */
object InvitationsEnAttente {

    private const val TAG = "InvitationsEnAttente"

    /**
     * Annule le jeton côté SERVEUR PUIS, si [IssueAnnulation.reecritureLocale],
     * retire la carte de `pendingInvites`. Renvoie l'issue et le message à afficher.
     */
    suspend fun annuler(
        ctx: Context,
        bandeId: String,
        inv: InvitationEnAttente,
    ): Pair<IssueAnnulation, String> {
        // With a blank token no request is sent; the 0 is never examined, because decider checks
        // the blank token first and returns SANS_JETON.
        val code = if (inv.token.isBlank()) 0 else { // pas de jeton → rien à annuler côté serveur
            val result = TogezerApi.post(
                "/api/invite/cancel",
                JSONObject().put("token", inv.token),
            )
            val exception = result.exceptionOrNull()
            // Success becomes 200, an ApiException keeps its HTTP code and any other failure
            // becomes CODE_RESEAU (-1); for example, a 409 response yields 409 and then
            // DEJA_ACCEPTEE.
            when {
                result.isSuccess -> 200
                exception is ApiException -> exception.code
                else -> IssueAnnulation.CODE_RESEAU
            }.also {
                if (it == IssueAnnulation.CODE_RESEAU) {
                    Log.e(TAG, "\uD83D\uDFEB annulation : reseau \u2014 ${exception?.message}")
                } else {
                    Log.d(TAG, "\uD83D\uDFE6 annulation HTTP $it — bande ${bandeId.take(8)}")
                }
            }
        }

        val issue = IssueAnnulation.decider(inv.token, code)
        // According to the enum's flags, only SANS_JETON, INTROUVABLE and DEJA_ACCEPTEE rewrite
        // locally; ANNULEE leaves the document untouched here.
        if (issue.reecritureLocale) retirerLocalement(bandeId, inv)

        // The when is exhaustive over the enum, so adding a value forces a new branch here.
        val message = when (issue) {
            IssueAnnulation.ANNULEE -> {
                ctx.getString(R.string.bande_invitation_annulee)
            }
            IssueAnnulation.DEJA_ACCEPTEE -> ctx.getString(R.string.bande_invitation_deja_acceptee)
            IssueAnnulation.INTERDITE -> ctx.getString(R.string.bande_invitation_annulation_interdite)
            // SANS_JETON, INTROUVABLE : rien à annuler sur le serveur, la carte
            // est retirée localement et annoncée comme annulée.
            IssueAnnulation.SANS_JETON, IssueAnnulation.INTROUVABLE ->
                ctx.getString(R.string.bande_invitation_annulee)

            IssueAnnulation.SESSION -> ctx.getString(R.string.inbox_invitation_session)
            IssueAnnulation.RESEAU -> ctx.getString(R.string.bande_invitation_annulation_reseau)
            // The raw code is the format argument, e.g. 500 for a server error.
            IssueAnnulation.ECHEC -> ctx.getString(R.string.bande_invitation_annulation_serveur, code)
        }
        return issue to message
    }

    /** Retire la carte de `pendingInvites`. */
    private suspend fun retirerLocalement(bandeId: String, inv: InvitationEnAttente) {
        try {
            val fs = FirebaseFirestore.getInstance()
            val ref = fs.collection("groups").document(bandeId)
            // The read and the write share one transaction, so a concurrent change to
            // pendingInvites makes Firestore retry instead of overwriting it.
            fs.runTransaction { tx ->
                val snap = tx.get(ref)
                // A missing or non-list field counts as empty, and entries that are not maps are
                // ignored.
                val existing = (snap.get("pendingInvites") as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> } ?: emptyList()
                // Entries are matched on the key rebuilt by InvitationEnAttente.depuis, so every
                // entry with the same cle is removed.
                val updated = existing.filter { InvitationEnAttente.depuis(it).cle != inv.cle }
                // When nothing matched, no write is issued.
                if (updated.size != existing.size) {
                    // Merge replaces only pendingInvites and keeps the group's other fields.
                    tx.set(
                        ref,
                        mapOf("pendingInvites" to updated),
                        SetOptions.merge(),
                    )
                }
            }.await()
            Log.d(TAG, "\uD83D\uDFE9 invitation retiree de pendingInvites (${bandeId.take(8)})")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the calling coroutine still stops.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "\uD83D\uDFE5 pendingInvites de ${bandeId.take(8)} : ${e.message}")
        }
    }
}
