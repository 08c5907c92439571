package fr.fendaro.togezer.features.freemium

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.Volatile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Gestion centralisée des quotas d'utilisation (freemium).
 *
 * Un utilisateur non premium est limité au plafond de chaque quota sur sa
 * période (jour ou mois, lus depuis [QuotaConfig]) ; un utilisateur premium
 * n'est jamais limité.
 *
 * Les compteurs sont tenus sur le serveur (`users/{uid}/quotas/{période}`) et
 * recopiés dans un miroir local `SharedPreferences`, rechargé depuis Firestore
 * à la connexion (`rafraichir()`). `increment()` atomique évite qu'une
 * utilisation simultanée sur deux appareils n'écrase un comptage.
 */
object UsageQuotaManager {

    private const val PREFS = "togezer_quotas"

    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Miroir local des compteurs, clé `"{typeQuota}@{période}"`. */
    private val memoire = mutableMapOf<String, Int>()

    /** Statut premium de l'utilisateur courant : source et échéance lues sur `users/{uid}`. */
    data class StatutPremium(val source: String? = null, val echeance: Date? = null)

    private val _statut = MutableStateFlow(StatutPremium())
    /** Source + échéance serveur (premiumSource/premiumUntil) de l'utilisateur courant. */
    val statut: StateFlow<StatutPremium> = _statut

    @Volatile private var uidEcoutePremium: String? = null
    private var ecoutePremium: ListenerRegistration? = null

    /**
     * Suit le statut premium de l'utilisateur directement depuis `users/{uid}` :
     * met à jour le miroir `isPremium` (mémoire et disque) ainsi que [statut].
     *
     * Juste après la connexion, l'écoute peut être refusée ; elle est alors
     * relancée jusqu'à deux fois (après 2 s puis 4 s), tant que le même
     * utilisateur est connecté.
     */
    private fun suivrePremium(uid: String, essai: Int = 0) {
        // Returning early here means a repeated call from rafraichir() for the same user keeps the
        // existing listener instead of attaching a second one.
        if (uidEcoutePremium == uid && ecoutePremium != null) return
        ecoutePremium?.remove()
        uidEcoutePremium = uid
        // Repart d'un statut neutre à chaque nouvelle écoute (hors reprise).
        if (essai == 0) _statut.value = StatutPremium()
        ecoutePremium = FirebaseFirestore.getInstance().collection("users").document(uid)
            .addSnapshotListener { snap, erreur ->
                if (erreur != null) {
                    if (essai < 2) Log.w("Togezer", "🟨 [quotas] suivi de isPremium refuse — reprise ${essai + 1}/2")
                    else Log.e("Togezer", "🟥 [quotas] suivi de isPremium interrompu (${erreur.message})")
                    // These are cleared so that the guard at the top of suivrePremium lets the
                    // retry attach a new listener for the same uid.
                    ecoutePremium = null
                    uidEcoutePremium = null
                    if (essai < 2) portee.launch {
                        // The delay grows with each attempt: 2 s before the first retry, 4 s
                        // before the second, and none after the third failure.
                        delay(2000L * (essai + 1))
                        // The retry is dropped if the user signed out or switched accounts while
                        // it was waiting, so a listener is never attached to the wrong account.
                        if (FirebaseAuth.getInstance().currentUser?.uid == uid)
                            suivrePremium(uid, essai + 1)
                    }
                    return@addSnapshotListener
                }
                // A missing profile document leaves the last known premium value unchanged rather
                // than forcing it to false.
                if (snap == null || !snap.exists()) return@addSnapshotListener
                val premium = snap.getBoolean("isPremium") ?: false
                // Miroir local, relu par estPremium() au prochain démarrage.
                premiumMemoire = premium
                prefs?.edit()?.putBoolean(CLE_PREMIUM, premium)?.apply()
                _statut.value = StatutPremium(
                    source = snap.getString("premiumSource"),
                    echeance = snap.getTimestamp("premiumUntil")?.toDate(),
                )
            }
    }

    private var prefs: SharedPreferences? = null

    /** À appeler une fois au démarrage. */
    fun init(context: Context) {
        // Later calls are ignored; until this runs the disk mirror reads as 0 and false, and
        // writes to it are skipped.
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private const val CLE_PREMIUM = "isPremiumCache"

    @Volatile private var premiumMemoire: Boolean? = null
    @Volatile private var uidCharge: String? = null

    /**
     * Charge les compteurs de la période courante ET le statut `isPremium`
     * serveur depuis Firestore, puis lance le suivi du statut premium ; à
     * appeler à la connexion.
     *
     * Pour chaque compteur, on garde le MAX entre la valeur locale (mémoire ou
     * miroir disque) et le serveur : il ne régresse jamais. Un échec de lecture
     * laisse le miroir local intact.
     */
    suspend fun rafraichir() {
        QuotaConfig.charger()
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        // Ne lit que les documents de la période courante (jour et mois).
        for (periode in listOf(jour(), mois())) {
            try {
                val docPeriode = lireAvecReprise("quotas/$periode") {
                    db.collection("users").document(uid).collection("quotas")
                        .document(periode).get().await()
                }
                if (!docPeriode.exists()) continue
                for (q in Quota.entries) {
                    val serveur = (docPeriode.get(q.cle) as? Number)?.toInt() ?: continue
                    val k = memoireCle(q, periode)
                    // Keeping the max of local and server values means a count from an increment
                    // still in flight, or one that never reached the server, is never lost when
                    // the server value is lower.
                    memoire[k] = maxOf(memoire[k] ?: miroir(k), serveur)
                    prefs?.edit()?.putInt(k, memoire.getValue(k))?.apply()
                }
            } catch (ce: CancellationException) {
                // A failure on one period is logged and the loop moves on to the next period,
                // leaving the local mirror as it was.
                throw ce // ne JAMAIS avaler une annulation de coroutine
            } catch (e: Exception) {
                Log.e("Togezer", "🟥 [quotas] lecture de $periode impossible (${e.message}) — miroir local conserve")
            }
        }
        try {
            val profil = lireAvecReprise("isPremium") {
                db.collection("users").document(uid).get().await()
            }
            val premium = profil.getBoolean("isPremium") ?: false
            premiumMemoire = premium
            prefs?.edit()?.putBoolean(CLE_PREMIUM, premium)?.apply()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("Togezer", "🟥 [quotas] isPremium illisible (${e.message}) — derniere valeur connue conservee")
        }
        suivrePremium(uid)
        // This is set only after both reads have been attempted, even when they failed and were
        // only logged.
        uidCharge = uid
    }

    /** Dernier statut `isPremium` connu : mémoire, sinon disque. */
    fun estPremium(): Boolean {
        premiumMemoire?.let { return it }
        val lu = prefs?.getBoolean(CLE_PREMIUM, false) ?: false
        premiumMemoire = lu
        return lu
    }

    // ------------------------------------------------------------------
    // 🔒 Vérifications
    // ------------------------------------------------------------------

    fun autorise(q: Quota): Boolean = autorise(q, estPremium())

    /** Vrai si premium, sinon tant que la consommation de [q] reste sous son plafond. */
    fun autorise(q: Quota, isPremium: Boolean): Boolean {
        if (isPremium) return true
        // For example, with a ceiling of 5 and 5 uses this returns false; a ceiling of 0 blocks a
        // non-premium user completely.
        return utilise(q) < plafond(q)
    }

    /** Nombre de [q] encore autorisées cette période (MAX_VALUE si premium illimité). */
    fun restant(q: Quota, isPremium: Boolean): Int =
        if (isPremium) Int.MAX_VALUE else (plafond(q) - utilise(q)).coerceAtLeast(0)

    /** Consommation courante de [q] sur sa période. */
    fun utilise(q: Quota): Int {
        val k = memoireCle(q, periodeDe(q))
        // The local value is the larger of memory and disk, so a value that is only in the disk
        // mirror still counts before rafraichir() has run.
        return maxOf(memoire[k] ?: 0, miroir(k))
    }

    fun plafond(q: Quota): Int = QuotaConfig.plafond(q.cle).limite

    // ------------------------------------------------------------------
    // 📈 Comptage
    // ------------------------------------------------------------------

    /** Incrémente le compteur de [q] (miroir local + incrément atomique serveur). À appeler après chaque utilisation réussie. */
    fun consommer(q: Quota) {
        val p = periodeDe(q)
        val k = memoireCle(q, p)
        // Starting from the larger of memory and disk keeps the count correct after a restart,
        // when memory is empty but the disk mirror holds, say, 3; the next use then writes 4, not
        // 1.
        val nouveau = (memoire[k] ?: 0).coerceAtLeast(miroir(k)) + 1
        memoire[k] = nouveau
        prefs?.edit()?.putInt(k, nouveau)?.apply()
        // increment() ne collisionne pas entre deux appareils.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        portee.launch {
            try {
                FirebaseFirestore.getInstance()
                    .collection("users").document(uid).collection("quotas").document(p)
                    .set(
                        mapOf(q.cle to FieldValue.increment(1), "updatedAt" to FieldValue.serverTimestamp()),
                        com.google.firebase.firestore.SetOptions.merge()
                    )
                    .await()
            } catch (ce: CancellationException) {
                throw ce // ne JAMAIS avaler une annulation de coroutine
            } catch (e: Exception) {
                // Le miroir local garde l'action ; l'échec serveur est journalisé.
                Log.e("Togezer", "🟥 [quotas] increment de ${q.cle} non transmis (${e.message}) — compte localement")
            }
        }
    }

    // ------------------------------------------------------------------
    // 🔒 Session serveur prête
    // ------------------------------------------------------------------

    /**
     * Vrai si un utilisateur est connecté et qu'un jeton d'authentification peut
     * être obtenu via `getIdToken(false)` (jeton en cache, sinon récupéré).
     * Faux sans utilisateur ou en cas d'échec.
     */
    suspend fun sessionPrete(): Boolean {
        val user = FirebaseAuth.getInstance().currentUser ?: return false
        // With false, a cached token is used when one is available, and it is only refreshed when
        // it has expired.
        return try { user.getIdToken(false).await().token != null }
        catch (ce: CancellationException) { throw ce } // jamais une annulation de coroutine MUETTE
        catch (e: Exception) {
            Log.e("Togezer", "🟥 [quotas] jeton indisponible (${e.message})")
            false
        }
    }

    /**
     * Exécute [lire] en le reprenant jusqu'à deux fois (après 1 s puis 2 s)
     * quand Firestore refuse l'accès (PERMISSION_DENIED), cas possible juste
     * après la connexion. Toute autre erreur remonte aussitôt ; après le
     * dernier refus, celui-ci est relancé.
     */
    private suspend fun <T> lireAvecReprise(quoi: String, lire: suspend () -> T): T {
        var dernier: FirebaseFirestoreException? = null
        repeat(3) { essai ->
            try {
                return lire()
            } catch (e: FirebaseFirestoreException) {
                if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
                dernier = e
                if (essai < 2) {
                    Log.w("Togezer", "🟨 [quotas] $quoi refuse juste apres la connexion — reprise ${essai + 1}/2")
                    // Waits 1 s before the second attempt and 2 s before the third; there is no
                    // wait after the last failure, which is rethrown below.
                    delay(1000L * (essai + 1))
                }
            }
        }
        // Reached only after three PERMISSION_DENIED failures, because any other exception is
        // rethrown inside the loop and a success returns, so dernier is never null here.
        throw dernier!!
    }

    // ------------------------------------------------------------------
    // Quotas (raccourcis nommés)
    // ------------------------------------------------------------------

    // Avatar : réservé au premium.
    fun canGenerateAvatar(isPremium: Boolean): Boolean = isPremium
    fun canAttachPulsePhoto(isPremium: Boolean): Boolean = autorise(Quota.PULSE_PHOTO, isPremium)
    fun canUploadColocReceipt(isPremium: Boolean): Boolean = autorise(Quota.COLOC_RECEIPT, isPremium)
    fun canSendSMSInvite(isPremium: Boolean): Boolean = autorise(Quota.SMS_INVITE, isPremium)
    fun canCreateCDC(isPremium: Boolean): Boolean = autorise(Quota.CDC_CREATE, isPremium)
    fun canSearchPlaces(isPremium: Boolean): Boolean = autorise(Quota.PLACES_SEARCH, isPremium)
    fun canUseAI(isPremium: Boolean): Boolean = autorise(Quota.AI_CALLS, isPremium)

    // ------------------------------------------------------------------
    // Helpers internes
    // ------------------------------------------------------------------

    private fun miroir(k: String): Int = prefs?.getInt(k, 0) ?: 0
    private fun memoireCle(q: Quota, periode: String) = "${q.cle}@$periode"
    /**
     * Any period value other than "month" is treated as daily.
     */
    private fun periodeDe(q: Quota): String = if (QuotaConfig.plafond(q.cle).periode == "month") mois() else jour()

    /**
     * The date is formatted in the device's default time zone, so the daily period changes at
     * local midnight; Locale.US keeps the digits ASCII, which the document ids need, for example
     * "2024-03-07".
     */
    private fun jour(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private fun mois(): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

    enum class Quota(val cle: String) {
        PULSE_PHOTO("pulsePhoto"),
        AI_CALLS("aiCalls"),
        COLOC_RECEIPT("colocReceipt"),
        SMS_INVITE("smsInvite"),
        CDC_CREATE("cdcCreate"),
        PLACES_SEARCH("placesSearch");
    }
}
