package fr.fendaro.togezer.data.trouvable

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.potes.AndroidContact
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Le point d'entrée du rapprochement « mon carnet contre Togezer ».
 *
 * Seules des empreintes des numéros et adresses des contacts sont envoyées.
 *
 * Un contact déjà envoyé (que la réponse soit trouvée ou non) n'est pas
 * re-questionné — l'appareil ne pousse que le DELTA des empreintes ; les autres
 * apparaissent aussitôt depuis le cache en mémoire. Le cache se vide à chaque
 * changement de compte.
 */
object RapprochementContacts {

    private const val TAG = "Rapprochement"

    /** Empreinte → correspondance, les « trouvés » de l'index. Vidé à chaque compte. */
    private val reponses = ConcurrentHashMap<String, Correspondance>()

    /** Empreintes déjà envoyées à l'index (réponse reçue : trouvé ou non). Vidé à chaque compte. */
    private val demandees = ConcurrentHashMap.newKeySet<String>()

    /** Témoin du compte : un changement vide les réponses. */
    private val compte = CompteDuCache()

    /** Résultat : correspondances par contact, son avancement, l'éventuel refus. */
    data class Etat(
        val parContact: Map<String, Correspondance>,
        val complet: Boolean,
        val refus: RefusTrouvable?,
    )

    /** Vide le cache. */
    fun oublier() {
        reponses.clear()
        // Both sets are cleared together. Clearing only demandees would resend hashes whose
        // answers are still cached.
        demandees.clear()
    }

    /**
     * Les empreintes d'un contact : chacun de ses numéros et de ses adresses.
     * Les valeurs sans empreinte sont écartées, les doublons retirés.
     */
    internal fun empreintesDe(c: AndroidContact): List<String> =
        (c.phones.mapNotNull { Empreintes.empreinteTelephone(it) } +
            c.emails.mapNotNull { Empreintes.empreinteEmail(it) }).distinct()

    /** Les correspondances par identifiant de contact. */
    suspend fun rapprocher(contacts: List<AndroidContact>): Map<String, Correspondance> =
        rapprocherAvecEtat(contacts).parContact

    /**
     * Croise chaque contact avec les membres de Togezer ; renvoie aussi si tout
     * a été vu et, le cas échéant, le refus empêchant de voir le reste.
     */
    suspend fun rapprocherAvecEtat(contacts: List<AndroidContact>): Etat {
        // Un autre compte ne partage pas les réponses : on repart à zéro.
        val uidCourant = FirebaseAuth.getInstance().currentUser?.uid
        // The cache is cleared before any lookup, so answers from the previous account are never
        // reused.
        if (compte.changePour(uidCourant)) oublier()

        val parContact = withContext(Dispatchers.Default) {
            // Hashing every phone number and email can be heavy, so it runs on the Default
            // dispatcher.
            contacts.associate { it.id to empreintesDe(it) }
        }

        // Seules les empreintes INCONNUES partent (delta) : celles déjà envoyées —
        // trouvées ou non — voient leur réponse dans le cache, sans appel réseau.
        val aDemander = parContact.values.flatten().filterNot { it in demandees }.distinct()
        val complet: Boolean
        val refus: RefusTrouvable?
        if (aDemander.isEmpty()) {
            // Rien de neuf à envoyer : on rend le cache sans appel.
            complet = true
            refus = null
        } else {
            // The network call happens only when at least one hash has never been sent.
            val r = Trouvable.rapprocherParLots(aDemander)
            // Le compte a pu changer pendant l'appel : on jette la réponse plutôt
            // que de la graver dans le cache d'un autre compte.
            if (!compte.estToujours(FirebaseAuth.getInstance().currentUser?.uid)) {
                Log.w(TAG, "🟨 compte change pendant le rapprochement : reponses ecartees")
                // An empty, incomplete result is returned, and no hash is added to the cache for
                // the new account.
                return Etat(emptyMap(), false, null)
            }
            reponses.putAll(r.correspondances)
            // Hashes are marked as asked only when the whole response is complete. After a partial
            // answer they are sent again on the next call, but any matches already found stay
            // cached.
            if (r.complet) demandees.addAll(aDemander)
            complet = r.complet
            refus = r.refus
        }

        val resultat = HashMap<String, Correspondance>()
        for ((contactId, em) in parContact) {
            // A contact whose phone and email hit the same member counts that member once.
            val trouveurs = em.mapNotNull { reponses[it] }.distinctBy { it.uid }
            // Exactly one distinct member is required. Zero or several leave the contact out of
            // the result.
            if (trouveurs.size == 1) resultat[contactId] = trouveurs.first()
            // 0 = inconnu de Togezer ; >1 = le contact recoupe plusieurs membres :
            // on ne retient un membre que sans ambiguïté.
        }
        return Etat(resultat, complet, refus)
    }
}
