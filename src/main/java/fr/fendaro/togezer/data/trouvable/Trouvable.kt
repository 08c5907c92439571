package fr.fendaro.togezer.data.trouvable

import org.json.JSONArray
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * Null array gives an empty list; null, missing and blank entries are skipped.
 */
internal fun JSONArray?.chaines(): List<String> {
    if (this == null) return emptyList()
    val resultat = mutableListOf<String>()
    for (indice in 0 until length()) {
        optString(indice, null)?.takeIf { it.isNotBlank() }?.let(resultat::add)
    }
    return resultat
}

/**
 * « Être trouvable » : déclaration des coordonnées, vérification du téléphone,
 * synchronisation de l'e-mail, rapprochement des empreintes et recherche de comptes.
 *
 * Les appels renvoient un [Result] : en cas d'échec, l'erreur est un [RefusTrouvable].
 */
object Trouvable {

    private const val TAG = "Trouvable"

    /** Nombre maximal d'empreintes envoyées par requête de rapprochement. */
    const val EMPREINTES_PAR_LOT = 1000

    // --- Garde-fou réseau ----------------------------------------------------

    /**
     * Transforme l'échec d'un appel en [RefusTrouvable] et le journalise.
     */
    private fun refus(route: String, echec: Throwable): RefusTrouvable {
        val typé = echec as? ApiException
        if (typé == null) {
            // Pas de réponse HTTP : échec réseau.
            Log.e(TAG, "🟥 $route : pas de reponse (${echec.message})")
            // Code -1 marks a failure without an HTTP response, so it can never be confused with a
            // real status.
            return RefusTrouvable(-1, echec.message ?: "reseau", cause = echec)
        }
        // The exception message is read as a JSON body when it parses; otherwise the raw message
        // becomes the error text and there is neither field nor retry delay.
        val corps = runCatching { JSONObject(typé.message) }.getOrNull()
        return RefusTrouvable(
            code = typé.code,
            erreur = corps?.optString("error")?.takeIf { it.isNotBlank() } ?: typé.message,
            champ = corps?.optString("champ")?.takeIf { it.isNotBlank() },
            corps?.optInt("retryAfter", 0)?.takeIf { it > 0 },
            cause = typé,
        ).also {
            Log.e(TAG, "🟥 $route → HTTP ${it.code} ${it.champ ?: ""} : ${it.erreur}")
        }
    }

    /** Exécute l'appel et convertit sa réponse en [EtatTrouvable], ou son échec en [RefusTrouvable]. */
    private suspend fun etatDepuis(route: String, appel: suspend () -> Result<JSONObject>): Result<EtatTrouvable> =
        appel().fold(
            onSuccess = { Result.success(EtatTrouvable.depuis(it)) },
            onFailure = { Result.failure(refus(route, it)) },
        )

    // --- Lecture de l'état ---------------------------------------------------

    /** GET /api/moi/trouvable. */
    suspend fun etat(): Result<EtatTrouvable> =
        etatDepuis("GET /api/moi/trouvable") { TogezerApi.get("/api/moi/trouvable") }

    // --- Déclarer son téléphone ----------------------------------------------

    /** Déclare un téléphone (POST /api/moi/coordonnees). */
    suspend fun declarerTelephone(phone: String): Result<EtatTrouvable> =
        etatDepuis("POST /api/moi/coordonnees(phone)") {
            TogezerApi.post("/api/moi/coordonnees", JSONObject().put("phone", phone.trim()))
        }

    // --- Déclarer son ou ses e-mails -----------------------------------------

    /** Déclare un ou plusieurs e-mails (POST /api/moi/coordonnees). */
    suspend fun declarerEmails(emails: List<String>): Result<EtatTrouvable> =
        etatDepuis("POST /api/moi/coordonnees(emails)") {
            TogezerApi.post("/api/moi/coordonnees", JSONObject().put("emails", JSONArray(emails)))
        }

    // --- Demander / vérifier le code SMS -------------------------------------

    /**
     * Déclenche l'envoi du code SMS, au numéro donné s'il n'est pas vide.
     */
    suspend fun demanderCode(phone: String? = null): Result<CodeSms> {
        val corps = JSONObject()
        // A blank or null number sends an empty body rather than an empty phone field.
        if (!phone.isNullOrBlank()) corps.put("phone", phone.trim())
        return TogezerApi.post("/api/moi/telephone/code", corps).fold(
            onSuccess = {
                Result.success(CodeSms(
                    envoye = it.optBoolean("envoye", false),
                    dejaVerifie = it.optBoolean("dejaVerifie", false),
                    expireDansSecondes = it.optInt("expireDansSecondes", 600),
                ))
            },
            onFailure = { Result.failure(refus("POST /api/moi/telephone/code", it)) },
        )
    }

    /** Vérifie le code saisi. */
    suspend fun verifierCode(code: String): Result<EtatTrouvable> =
        etatDepuis("POST /api/moi/telephone/verifier") {
            TogezerApi.post("/api/moi/telephone/verifier", JSONObject().put("code", code.trim()))
        }

    // --- Synchroniser l'e-mail -----------------------------------------------

    /** POST /api/moi/email/synchroniser, sans corps. */
    suspend fun synchroniserEmail(): Result<EtatTrouvable> =
        etatDepuis("POST /api/moi/email/synchroniser") {
            TogezerApi.post("/api/moi/email/synchroniser")
        }

    // --- Compte Firebase -----------------------------------------------------

    /** Les fournisseurs de connexion du compte de cet utilisateur, hors « firebase ». */
    fun fournisseurs(): List<String> =
        FirebaseAuth.getInstance().currentUser
            ?.providerData
            .orEmpty()
            .map { it.providerId }
            .filter { it != "firebase" }
            .distinct()

    /** Le compte sait-il se connecter par mot de passe ? */
    fun aUnMotDePasse(): Boolean = "password" in fournisseurs()

    /** Envoie le lien de confirmation de l'e-mail. */
    suspend fun envoyerLienConfirmation(): Result<Unit> = try {
        val utilisateur = FirebaseAuth.getInstance().currentUser
            ?: return Result.failure(RefusTrouvable(401, "session_absente"))
        utilisateur.sendEmailVerification().await()
        Log.d(TAG, "🟩 lien de confirmation envoye")
        Result.success(Unit)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        Log.e(TAG, "🟥 sendEmailVerification : ${e.message}")
        Result.failure(RefusTrouvable(-1, e.message ?: "envoi", cause = e))
    }

    /**
     * Recharge l'utilisateur puis synchronise l'e-mail avec le serveur ; un échec
     * du rechargement n'empêche pas la synchronisation.
     */
    suspend fun rechargerPuisSynchroniserEmail(): Result<EtatTrouvable> {
        try {
            // Without a current user the reload is skipped and synchronisation still runs.
            FirebaseAuth.getInstance().currentUser?.reload()?.await()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e(TAG, "🟥 reload : ${e.message}")
        }
        return synchroniserEmail()
    }

    /**
     * Le compte a-t-il déjà déclaré un téléphone ? Lecture directe sur Firestore,
     * sans appel au serveur. Renvoie `null` quand on ne peut pas le dire (pas de
     * session, échec de lecture).
     */
    suspend fun aDeclareUnTelephone(): Boolean? {
        // Without a session the answer is unknown (null), not false.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        return try {
            val doc = FirebaseFirestore.getInstance()
                .collection("users").document(uid).get().await()
            // Either the phone field or the phoneE164 field being non-blank is enough to count a
            // phone as declared.
            !doc.getString("phone").isNullOrBlank() || !doc.getString("phoneE164").isNullOrBlank()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e(TAG, "🟥 lecture du telephone declare : ${e.message}")
            null
        }
    }

    // --- Rapprochement des empreintes ----------------------------------------

    /**
     * Correspondances d'un ensemble d'empreintes, indexées par empreinte. Échoue
     * seulement si aucun lot n'a abouti.
     */
    suspend fun rapprocher(empreintes: Collection<String>): Result<Map<String, Correspondance>> {
        val lots = rapprocherParLots(empreintes)
        // A partial result is treated as success: failure is returned only when no lot succeeded
        // and a refusal was recorded, so a caller wanting to know about lost lots must use
        // rapprocherParLots.
        return if (lots.lotsReussis == 0 && lots.refus != null) {
            Result.failure(lots.refus)
        } else {
            Result.success(lots.correspondances)
        }
    }

    /**
     * Rapproche les empreintes par lots de [EMPREINTES_PAR_LOT] et indique combien
     * de lots ont abouti ou échoué, avec le dernier refus rencontré.
     */
    suspend fun rapprocherParLots(empreintes: Collection<String>): LotsRapprochement {
        // Duplicates are removed before chunking, so each fingerprint is sent once and the lot
        // count depends on distinct values. Example: 2500 distinct fingerprints give lots of 1000,
        // 1000 and 500.
        val toutes = empreintes.distinct()
        // An empty input sends no request and counts as zero successful lots with no refusal,
        // which rapprocher reports as success with an empty map.
        if (toutes.isEmpty()) return LotsRapprochement(emptyMap(), 0, 0, null)
        val correspondances = HashMap<String, Correspondance>()
        val lots = toutes.chunked(EMPREINTES_PAR_LOT)
        var lotsReussis = 0
        var lotsEnEchec = 0
        var dernierRefus: RefusTrouvable? = null
        for ((index, lot) in lots.withIndex()) {
            val reponse = TogezerApi.post(
                "/api/trouvables/rapprocher",
                JSONObject().put("empreintes", JSONArray(lot))
            ).getOrElse {
                // Un lot en échec n'arrête pas les suivants, sauf un 429 : les lots
                // restants sont alors comptés en échec.
                val refus = refus("POST /api/trouvables/rapprocher", it)
                dernierRefus = refus
                lotsEnEchec++
                if (refus.code == 429) { lotsEnEchec += lots.size - index - 1; break }
                // Returning null here falls through to continue, so a non-429 failure skips only
                // this lot and the next lot is still sent.
                null
            } ?: continue
            lotsReussis++
            val liste = reponse.optJSONArray("correspondances") ?: JSONArray()
            for (i in 0 until liste.length()) {
                val c = liste.optJSONObject(i) ?: continue
                val empreinte = c.optString("empreinte")
                val uid = c.optString("uid")
                // Entries with no fingerprint or uid are dropped, since neither the map key nor
                // the account could be filled.
                if (empreinte.isBlank() || uid.isBlank()) continue
                // Keyed by fingerprint, so when two entries share a fingerprint the later one
                // replaces the earlier, including across lots.
                correspondances[empreinte] = Correspondance(
                    empreinte = empreinte,
                    uid = uid,
                    nom = c.optString("nom", ""),
                    photoURL = c.optString("photoURL", "").takeIf { it.isNotBlank() && it != "null" },
                    macarons = Macarons(c.optBoolean("emailVerified", false), c.optBoolean("phoneVerified", false))
                )
            }
        }
        Log.d(TAG, "🟩 rapprochement : ${toutes.size} empreinte(s), ${correspondances.size} correspondance(s), $lotsEnEchec lot(s) en echec")
        return LotsRapprochement(correspondances, lotsReussis, lotsEnEchec, dernierRefus)
    }

    /**
     * Règles de ressemblance d'un lot d'empreintes (`POST /api/trouvables/ressemblances`),
     * interprétées par [PeutEtreSurTogezer.lireRessemblances]. Une réponse sans liste
     * est un échec `reponse_illisible`.
     */
    suspend fun ressemblances(lot: List<String>): Result<Map<String, RegleRessemblance>> {
        // An empty lot returns an empty map without any request.
        if (lot.isEmpty()) return Result.success(emptyMap())
        val contexte = "POST /api/trouvables/ressemblances"
        return TogezerApi.post(
            "/api/trouvables/ressemblances",
            JSONObject().put("empreintes", JSONArray(lot)),
        ).fold(
            onSuccess = {
                val liste = it.optJSONArray("ressemblances")
                if (liste == null) {
                    Log.e(TAG, "🟥 $contexte : HTTP 200 sans liste")
                    // Code 200 with "reponse_illisible" separates a successful status that carries
                    // an unusable body from HTTP errors.
                    return Result.failure(RefusTrouvable(200, "reponse_illisible"))
                }
                Result.success(
                    PeutEtreSurTogezer.lireRessemblances(
                        (0 until liste.length()).mapNotNull { i ->
                            val o = liste.optJSONObject(i) ?: return@mapNotNull null
                            // Missing keys become empty strings; how they are handled is left to
                            // lireRessemblances.
                            o.optString("cle", "") to o.optString("regle", "")
                        }
                    )
                )
            },
            onFailure = { Result.failure(refus(contexte, it)) },
        )
    }

    // --- Rechercher un compte ------------------------------------------------

    /**
     * Recherche des comptes trouvables à partir de la saisie. Un échec est renvoyé
     * comme [RefusTrouvable].
     */
    suspend fun rechercher(saisie: String): Result<List<CompteTrouvable>> {
        val nettoyee = saisie.trim()
        // Sous trois caractères, aucune recherche n'est lancée.
        if (nettoyee.length < 3) return Result.success(emptyList())
        val chemin = "/api/trouvables/recherche?q=" +
            URLEncoder.encode(nettoyee, "UTF-8")
        return TogezerApi.get(chemin).fold(
            onSuccess = {
                val liste = it.optJSONArray("resultats") ?: JSONArray()
                Result.success(
                    (0 until liste.length()).mapNotNull { i ->
                        val c = liste.optJSONObject(i) ?: return@mapNotNull null
                        val uid = c.optString("uid")
                        // Results without a uid are dropped, since no account could be identified
                        // for them.
                        if (uid.isBlank()) return@mapNotNull null
                        CompteTrouvable(
                            uid = uid,
                            nom = c.optString("nom", ""),
                            photoURL = c.optString("photoURL", "").takeIf { p -> p.isNotBlank() && p != "null" },
                            macarons = Macarons(c.optBoolean("emailVerified", false), c.optBoolean("phoneVerified", false)),
                        )
                    }
                )
            },
            onFailure = { Result.failure(refus("GET /api/trouvables/recherche", it)) },
        )
    }
}
