package fr.fendaro.togezer.auth

import android.util.Log

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.data.bandes.PropositionsBandeStore
import fr.fendaro.togezer.data.potes.InvitationsRecues
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.data.trouvable.CompteDuCache
import fr.fendaro.togezer.data.trouvable.RapprochementContacts
import fr.fendaro.togezer.data.trouvable.RessemblancesContacts
import fr.fendaro.togezer.features.invite.ContactsMasques
import fr.fendaro.togezer.features.invite.SelectionsEnCours

// Vide les caches statiques liés au compte quand l'utilisateur Firebase change.
object CachesDeCompte {

    private const val TAG = "CachesDeCompte"

    /**
     * Volatile so a second installer call from another thread sees the flag.
     */
    @Volatile private var installe = false

    private val compte = CompteDuCache()

    fun installer(auth: FirebaseAuth) {
        // Guards against registering the listener twice, which would clear caches twice per
        // change.
        if (installe) return
        installe = true
        auth.addAuthStateListener { fa ->
            val uid = fa.currentUser?.uid
            // The listener also fires on token refresh; caches clear only when the uid actually
            // changes from an account. From none (start, sign-in) there is nothing to clear, and an
            // opening asked for by a link or a push before sign-in is kept.
            val avecCompte = !compte.estToujours(null)
            if (compte.changePour(uid) && avecCompte) {
                oublierTout(uid)
            }
        }
    }

    /**
     * Null uid means signed out; every account-bound cache is emptied so nothing leaks to the next
     * user.
     */
    private fun oublierTout(uid: String?) {
        RapprochementContacts.oublier()
        RessemblancesContacts.changerDeCompte(uid)
        SelectionsEnCours.parContexte.clear()
        ContactsMasques.changerDeCompte()
        InvitationsRecues.oublier()
        OuverturesDemandees.oublier()
        PropositionsBandeStore.oublier()
        // Logs only the first eight uid characters.
        val s = uid?.take(8) ?: "aucun"
        Log.d(TAG, "🟦 compte $s : caches du compte precedent vides")
    }
}
