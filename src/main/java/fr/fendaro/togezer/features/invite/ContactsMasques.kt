package fr.fendaro.togezer.features.invite

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Référentiel local des contacts que l'utilisateur a **retirés de la liste**, rangés **par compte** (une clé par UID).
 *
 *   - [charger] charge les masques **du compte connecté** (au premier accès ou si l'UID change) puis sert le flux en cache.
 *   - [changerDeCompte] purge le cache en mémoire ; le prochain [charger] recharge les masques du nouveau compte.
 *
 * L'ensemble est **toujours écrit**, même vide.
 *
 * **Migration** : au premier `charger(ctx)` d'un compte où la clé par compte manque, on reprend la clé-à-plat historique
 * `togezer.contacts.masques`, puis on la supprime.
 */
object ContactsMasques {

    private const val PREFS = "togezer.contacts"
    private const val CLE_SANS_COMPTE = "togezer.contacts.masques"

    /**
     * Empty until charger runs for a signed-in account.
     */
    private val _identifiants = MutableStateFlow<Set<String>>(emptySet())
    val identifiants: StateFlow<Set<String>> = _identifiants

    /** UID pour lequel le cache de [_identifiants] est à jour ; null = pas de session ou pas encore chargé. */
    @Volatile
    private var chargePour: String? = null

    private fun cle(uid: String): String = "$CLE_SANS_COMPTE.$uid"

    /** UID Firebase du compte connecté, ou null si personne n'est connecté (la liste masquée est alors vide). */
    private fun compteCourant(): String? = FirebaseAuth.getInstance().currentUser?.uid

    /**
     * Réinitialise le cache lecture quand le compte courant **change**.
     * Au prochain [charger], le compte reçoit sa propre liste — rien ne reste en cache d'un compte précédent.
     */
    fun changerDeCompte() {
        chargePour = null
        _identifiants.value = emptySet()
    }

    /**
     * S'assure que la liste masquée **du compte connecté** est en cache puis la renvoie.
     * Charge au premier accès la liste du compte (ou la migration depuis la clé historique `togezer.contacts.masques`) ;
     * quand le compte change, recharge.
     *
     * Sans session, retourne un ensemble vide et invalide le cache.
     */
    fun charger(ctx: Context): Set<String> {
        // Without a session the cache is cleared so a later sign-in cannot see the previous
        // account's masks.
        val uid = compteCourant() ?: run {
            chargePour = null
            _identifiants.value = emptySet()
            return emptySet()
        }
        // Reload only when the cached UID differs from the signed-in one; otherwise the flow value
        // is served as is.
        if (chargePour != uid) {
            val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The copy via toSet() keeps the cache independent of the set returned by
            // SharedPreferences, which must not be modified.
            var s: Set<String>? = prefs.getStringSet(cle(uid), null)?.toSet()
            // Null means the per-account key was never written; since every write stores the set
            // even when empty, an empty set here never triggers the migration again.
            if (s == null) {
                // Migration unique de la clé-à-plat historique : le premier compte chargé en hérite,
                // la clé historique est supprimée ensuite.
                val migres = prefs.getStringSet(CLE_SANS_COMPTE, emptySet())?.toSet().orEmpty()
                // Writing the per-account key and removing the flat key in one edit lets only the
                // first account loaded inherit the legacy masks.
                prefs.edit()
                    .putStringSet(cle(uid), migres)
                    .remove(CLE_SANS_COMPTE)
                    .apply()
                s = migres
            }
            _identifiants.value = s
            chargePour = uid
        }
        return _identifiants.value
    }

    /** Masque les [ids] donnés pour le compte connecté : persiste immédiatement, pousse le nouvel ensemble dans le flux. Sans session ne fait rien. */
    fun masquer(ctx: Context, ids: Collection<String>) {
        val actuels = charger(ctx)
        val nouveaux = actuels + ids
        // Adding only ids that are already masked leaves the size unchanged, so nothing is written
        // or logged.
        if (nouveaux.size == actuels.size) return
        persister(ctx, nouveaux)
        Log.d("ContactsMasques", "🟦 ${nouveaux.size - actuels.size} contact(s) retire(s) de la liste")
    }

    /** Ré-affiche tous les contacts du compte connecté (ensemble vide persisté). Sans session ne fait rien. */
    fun retablirTout(ctx: Context) {
        val actuels = charger(ctx)
        // Nothing to restore, so no write is made.
        if (actuels.isEmpty()) return
        persister(ctx, emptySet())
    }

    /** Pousse un nouvel ensemble de masques dans le cache et le stockage, pour le compte connecté. */
    private fun persister(ctx: Context, idsContacts: Set<String>) {
        // A session lost between charger and this call leaves both cache and storage untouched.
        val uid = compteCourant() ?: return
        _identifiants.value = idsContacts
        // L'ensemble est écrit même vide.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(cle(uid), idsContacts)
            .apply()
    }
}
