package fr.fendaro.togezer.data.user

import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.trouvable.Macarons
import fr.fendaro.togezer.data.trouvable.MacaronsRepository

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache des profils publics (collection `profilsPublics`) : nom, photo et
 * macarons des comptes. Cache volatile (singleton), alimenté à la demande ;
 * [vider] le remet à zéro.
 */
object ProfilsPublics {

    private const val TAG = "Profils037"
    private const val COLLECTION = "profilsPublics"
    /** Taille des lots pour `whereIn`. */
    private const val LOT = 30

    /**
     * Holds only uids that have a profile document; uids read but absent are only in connus.
     */
    private val cache = ConcurrentHashMap<String, Map<String, Any>>()
    /** Uids déjà lus — présents en base ou non, pour ne pas les relire en boucle. */
    private val connus = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** S'incrémente après chaque série de lectures. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** Lecture synchrone — null si inconnu. */
    fun enCache(uid: String): Map<String, Any>? = cache[uid]

    /** Nom affiché depuis le cache. */
    fun nomEnCache(uid: String): String? = NomAffiche.`public`(cache[uid])

    /** Photo depuis le cache — null si absente ou vide. */
    fun photoEnCache(uid: String): String? {
        val p = cache[uid]?.get("photoURL") as? String
        return p?.takeIf { it.isNotBlank() }
    }

    /** Changement de session : on repart à zéro. */
    fun vider() {
        cache.clear()
        connus.clear()
        // enAttente is a plain LinkedHashSet, so every access goes through its lock.
        synchronized(enAttente) { enAttente.clear() }
    }

    /** Oublie un profil pour forcer sa relecture. */
    fun oublier(uid: String) {
        cache.remove(uid)
        connus.remove(uid)
    }

    /** Uids en attente de lecture groupée, vidés au prochain tour de la portée. */
    private val enAttente = LinkedHashSet<String>()
    private var vidage: Job? = null
    /** Portée propre au cache, indépendante des appelants. */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Met des uids en attente de lecture groupée — pour les appels hors
     * suspend. Uids déjà lus → rien n'est planifié.
     */
    fun demander(uids: Collection<String>) {
        val aLire = uids.filter { it.isNotBlank() && !it.contains("/") && it !in connus }
        if (aLire.isEmpty()) return
        synchronized(enAttente) { enAttente += aLire }
        // A pending job will also pick up the uids just added, so a second launch is not needed.
        if (vidage?.isActive == true) return
        vidage = portee.launch {
            // Lets other demander calls in the same main-thread turn add their uids first, so they
            // share one read instead of each starting a coroutine.
            yield()
            // Copies and clears under the lock, so uids added after this point start a new job and
            // are not lost.
            val lot = synchronized(enAttente) { enAttente.toList().also { enAttente.clear() } }
            vidage = null
            if (lot.isNotEmpty()) charger(lot)
        }
    }

    /**
     * Lit les profils publics manquants et retourne tous ceux dont l'uid a été
     * demandé (inconnus → absents du retour).
     */
    suspend fun charger(uids: Collection<String>): Map<String, Map<String, Any>> {
        // Uids containing a slash are dropped because a document id cannot hold one. Blank ones
        // are dropped too.
        val uniques = uids.filter { it.isNotBlank() && !it.contains("/") }.distinct()
        val aChercher = uniques.filter { it !in connus }
        if (aChercher.isNotEmpty()) {
            val db = FirebaseFirestore.getInstance()
            // One query per batch of 30 ids, so 65 uids give three queries of 30, 30 and 5.
            for (lot in aChercher.chunked(LOT)) {
                try {
                    val snap = db.collection(COLLECTION)
                        .whereIn(FieldPath.documentId(), lot)
                        .get()
                        .await()
                    for (doc in snap.documents) {
                        val d = doc.data ?: continue
                        cache[doc.id] = d
                        // Les macarons du compte sont tirés de son profil public.
                        MacaronsRepository.poser(doc.id, Macarons.depuisProfilPublic(d))
                    }
                    // Only marks a batch as read after its query succeeds, so a failed batch is
                    // tried again on the next call. Uids with no document are marked too, and stay
                    // unread until oublier or vider.
                    connus.addAll(lot)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "🟥 lecture publique de ${lot.size} compte(s) : ${e.message}")
                }
            }
            // Bumped once per call that had uids to read, even if every batch failed, so observers
            // re-read the cache.
            _version.value += 1
        }
        // Also returns uids that were already cached, and only those found in the cache.
        return uniques.mapNotNull { uid -> cache[uid]?.let { uid to it } }.toMap()
    }

    /** Nom d'un seul uid (charge si besoin). */
    suspend fun nom(uid: String): String? = NomAffiche.`public`(charger(listOf(uid))[uid])

    /**
     * Oublie le profil du compte courant et demande au serveur de reprojeter
     * son profil public.
     */
    suspend fun demanderProjection(raison: String) {
        // Forgets the profile before the server call, so the next read fetches the reprojected
        // version even if the call fails.
        FirebaseAuth.getInstance().currentUser?.uid?.let { oublier(it) }
        TogezerApi.post("/api/profils-publics/moi", JSONObject())
            .onSuccess { Log.d(TAG, "🟩 projection demandee ($raison)") }
            .onFailure { Log.e(TAG, "🟥 projection ($raison) : ${it.message}") }
    }

    /**
     * Parmi des `uids`, ceux que le backend signale sans adresse.
     * Null si l'API échoue.
     */
    suspend fun sansAdresse(uids: Collection<String>): List<String>? {
        val liste = uids.filter { it.isNotBlank() }.distinct()
        // Returns early without an API call when nothing is left to check.
        if (liste.isEmpty()) return emptyList()
        val body = JSONObject().put("uids", JSONArray(liste))
        return TogezerApi.post("/api/profils-publics/joignables", body)
            .onFailure { Log.e(TAG, "🟥 joignables : ${it.message}") }
            .map { resp ->
                resp.optJSONArray("sansAdresse")
                    ?.let { a -> List(a.length()) { i -> a.optString(i) }.filter { it.isNotBlank() } }
                    ?: emptyList()
            }
            .getOrNull()
    }
}
