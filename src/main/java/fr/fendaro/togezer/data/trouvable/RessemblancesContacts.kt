/*
 * Caches, per signed-in account, which name fingerprints have already been sent to
 * Trouvable.ressemblances and the rules found for them, so regles only queries fingerprints it has
 * not sent yet. regles runs under a mutex, switches account when the Firebase uid changes, and
 * sends the new fingerprints in the batches given by PeutEtreSurTogezer.lots. A Firestore listener
 * on the account's contacts collection clears the cache when fiches reports new contacts. version
 * is bumped on every reset so that observers can ask again. A generation counter discards answers
 * that arrive after a reset, and an HTTP 429 blocks further queries until the server's delay
 * expires.
 */
package fr.fendaro.togezer.data.trouvable

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object RessemblancesContacts {

    private const val TAG = "Ressemblances"

    /// empreintes déjà envoyées à Trouvable pour le compte courant : ne les rappelons
    /// pas.
    private val interrogees = ConcurrentHashMap.newKeySet<String>()

    /// trouvailles accumulées au fil des appels, indexées par empreinte.
    private val trouvees = ConcurrentHashMap<String, RegleRessemblance>()

    /// verrou : une interrogation à la fois
    private val verrou = Mutex()
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /// fiches de contacts du compte, pour repérer les rapprochements aboutis
    private val fiches = FichesApparues()
    private var ecoute: ListenerRegistration? = null

    @Volatile private var compte: String? = null

    /**
     * Incremented by each reset; regles compares it after each call to drop results computed for a
     * cache that has since been cleared.
     */
    @Volatile private var generation = 0L

    /**
     * Epoch milliseconds before which regles refuses to query after a 429; 0 means no block.
     */
    @Volatile private var bloqueJusqua = 0L

    /// oublie les verdicts ; la génération invalide les appels en cours
    private fun viderVerdicts() {
        generation += 1
        interrogees.clear()
        trouvees.clear()
    }

    @Synchronized
    fun changerDeCompte(uid: String?) {
        viderVerdicts()
        bloqueJusqua = 0L
        compte = uid
        suivreFiches(uid)
        _version.value += 1
    }

    @Synchronized
    private fun suivreFiches(uid: String?) {
        ecoute?.remove()
        ecoute = null
        fiches.reinitialiser()
        if (uid == null) return
        ecoute = FirebaseFirestore.getInstance().collection("users").document(uid)
            .collection("contacts")
            .addSnapshotListener { instantane, erreur ->
                if (erreur != null) {
                    Log.e(TAG, "🟥 ecoute de users/${uid.take(8)}/contacts : ${erreur.message}")
                    return@addSnapshotListener
                }
                // Drops events once compte has moved to another account.
                if (compte != uid) return@addSnapshotListener
                val apparues = fiches.apparues(instantane?.documents?.map { it.id }.orEmpty().toSet())
                if (apparues.isNotEmpty()) {
                    viderVerdicts()
                    _version.value += 1
                    Log.d(TAG, "🟪 ${apparues.size} rapprochement(s) abouti(s) : verdicts de ressemblance vides")
                }
            }
    }

    suspend fun regles(empreintes: Collection<String>): Map<String, RegleRessemblance>? = verrou.withLock {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@withLock null
        if (uid != compte) changerDeCompte(uid)
        val gen = generation
        val distinctes = empreintes.distinct()
        val aInterroger = distinctes.filter { it !in interrogees }
        if (aInterroger.isNotEmpty()) {
            val attente = bloqueJusqua - System.currentTimeMillis()
            if (attente > 0L) {
                Log.w(TAG, "🟨 HTTP 429 recent, nouvel essai dans ${attente / 1000} s : pas de section")
                return@withLock null
            }
            var trouvesCycle = 0
            for (lot in PeutEtreSurTogezer.lots(aInterroger)) {
                val reponse = Trouvable.ressemblances(lot).getOrElse {
                    if (it is RefusTrouvable && it.code == 429) {
                        // Without retryAfter the block lasts 600 s; for example, retryAfter 30
                        // blocks queries until now + 30000 ms.
                        bloqueJusqua = System.currentTimeMillis() + (it.retryAfter ?: 600) * 1000L
                    }
                    // échec de l'appel : aucune section
                    return@withLock null
                }
                // A reset happened while awaiting the call, so these results belong to verdicts
                // that were cleared.
                if (gen != generation) return@withLock null
                interrogees += lot // compte interrogé même sans trouvaille
                // Keeps only answers whose fingerprint was in the batch that was sent.
                reponse.forEach { (empreinte, regle) ->
                    if (empreinte in lot) trouvees[empreinte] = regle
                }
                trouvesCycle += reponse.size
            }
            Log.d(TAG, "🟪 ${aInterroger.size} empreinte(s) de nom, $trouvesCycle ressemblance(s)")
        }
        // Fingerprints already queried but without a rule are absent from the result; null rather
        // than an empty map signals a failure, no session or a 429 block.
        distinctes.mapNotNull { trouvees[it]?.let { regle -> it to regle } }.toMap(HashMap())
    }
}
