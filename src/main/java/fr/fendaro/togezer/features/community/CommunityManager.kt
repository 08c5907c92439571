package fr.fendaro.togezer.features.community

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.i18n.LanguePreference
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Singleton — gère la communauté active de l'utilisateur.
 * Charge depuis Firestore, expose le vocabulaire et les couleurs.
 * Fallback vers vocabulaire BDE par défaut si pas de communauté.
 */
object CommunityManager {

    var community: CommunityData? by mutableStateOf(null)
        private set

    var isInCommunity: Boolean by mutableStateOf(false)
        private set

    /**
     * Interrupteur d'affichage de la communauté.
     * Lisible publiquement, modifiable uniquement via definirVueCommunaute().
     */
    var showCommunityView: Boolean by mutableStateOf(true)
        private set

    private const val FICHIER = "togezer"
    private const val CLE_INTERRUPTEUR = "showCommunityView"

    /**
     * Interrupteur unique, passe-plat vers SharedPreferences.
     * Lu par vocab(key) et accentColor().
     */
    fun definirVueCommunaute(ctx: Context, actif: Boolean) {
        showCommunityView = actif
        ctx.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
            .edit().putBoolean(CLE_INTERRUPTEUR, actif).apply()
    }

    /**
     * Langue effective, via LanguePreference.
     * Mis à jour à chaque loadIfNeeded().
     */
    private var langueAnglaise: Boolean = false

    /** Relit la langue effective, même sans session : appelé à chaque création de l'activité (un changement de langue la recrée). */
    fun relireLangue(ctx: Context) {
        langueAnglaise = LanguePreference.codeEffectif(ctx) == "en"
    }

    // Vocabulaire par défaut (fallback si pas de communauté)
    private val defaultVocab = mapOf(
        "bande" to "Bande",
        "event" to "Plans",
        "pulse" to "Pulse",
        "spot" to "Spot",
        "potes" to "Potes",
        "cdc" to "Coup de cœur"
    )

    // Vocabulaire par défaut EN si pas de communauté
    private val defaultVocabEN = mapOf(
        "bande" to "Crew",
        "event" to "Plans",
        "pulse" to "Pulse",
        "spot" to "Spot",
        "potes" to "Friends",
        "cdc" to "Fave"
    )

    /** Obtient un terme du vocabulaire personnalisé de la communauté, selon la langue effective. */
    fun vocab(key: String): String {
        val byDefault = if (langueAnglaise) defaultVocabEN else defaultVocab
        val community = community
        // With the view switch off, the community vocabulary is ignored even when loaded; a key
        // missing from both maps is returned as is.
        if (!showCommunityView) return byDefault[key] ?: key
        return community?.vocabulary?.get(key) ?: byDefault[key] ?: key
    }

    /** Accent utilisé pour la personnalisation de la communauté : vert mint si inactif/absent. */
    fun accentColor(): Color {
        if (!hasAccent()) return TGZMint
        // parseColor can still throw on a value that passes hasAccent, such as "#12G", so any
        // failure falls back to mint.
        return try {
            Color(AndroidColor.parseColor(community!!.accentColor))
        } catch (e: Exception) {
            TGZMint
        }
    }

    /** True si une couleur d'accent custom existe ET est utilisée (interrupteur actif). Sinon le vert mint reprend la main. */
    fun hasAccent(): Boolean {
        // The accent counts only when the community gives one, the view switch is on, and it looks
        // like "#RGB" or "#RRGGBB"; "#RRGGBBAA" is refused here even though parseColor accepts it.
        val accent = community?.accentColor ?: return false
        if (!showCommunityView) return false
        return accent.startsWith("#") && (accent.length == 4 || accent.length == 7)
    }

    /**
     * Charge la communauté de l'utilisateur au démarrage.
     * Étapes : user doc → communityId → community doc.
     * Fallback silencieux si aucune communauté (reste sur BDE par défaut).
     */
    suspend fun loadIfNeeded(ctx: Context) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val prefs = ctx.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
        showCommunityView = prefs.getBoolean(CLE_INTERRUPTEUR, true)
        langueAnglaise = LanguePreference.codeEffectif(ctx) == "en"
        // The view switch and the language are reread on every call, even when the community is
        // already loaded; only the network steps are skipped.
        if (community != null) return // déjà chargé

        // communityId local d'abord
        var communityId = prefs.getString("communityId", "") ?: ""
        if (communityId.isBlank()) {
            try {
                val userDoc = FirebaseFirestore.getInstance().collection("users").document(uid).get().await()
                communityId = userDoc.get("communityId") as? String ?: ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { /* fallback BDE */ }
            if (communityId.isNotBlank()) {
                prefs.edit().putString("communityId", communityId).apply()
            }
        }
        // Reached with a blank id when the user has none or the read failed; the default
        // vocabulary stays in use.
        if (communityId.isBlank()) return // blindage

        // Charger le community doc
        try {
            val doc = FirebaseFirestore.getInstance()
                .collection("communities").document(communityId).get().await()
            // A missing document leaves community null and isInCommunity false, so a later call
            // will try again.
            if (doc.exists()) {
                community = CommunityData.from(doc.id, doc.data ?: emptyMap())
                isInCommunity = true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Fallback silencieux sur vocabulaire BDE par défaut
        }
    }

    /**
     * Rejoint une communauté via le proxy.
     * Met à jour community et isInCommunity.
     */
    suspend fun join(code: String, displayName: String): CommunityData {
        // Only checks that a user is signed in; the uid itself is not sent in the body.
        FirebaseAuth.getInstance().currentUser?.uid ?: throw Exception("Not authenticated")

        val result = TogezerApi.post(
            path = "/api/communities/join",
            body = JSONObject()
                .put("joinCode", code.uppercase())
                .put("displayName", displayName)
        )

        // A refusal is told by its message, read as leave reads it, not by the raw body.
        val data = result.getOrElse { throw Exception(messageServeur(it).ifBlank { it.message }) }
        val id = data.optString("id")
        val nom = data.optString("name")
        // Missing fields fall back to "bde" and mint "#3AF4B0"; a missing id or name becomes an
        // empty string.
        val type = data.optString("type", "bde")
        val accent = data.optString("accentColor", "#3AF4B0")

        val vocabJson = data.optJSONObject("vocabulary")
        val vocabulary = parseVocab(vocabJson)
        val featuresJson = data.optJSONObject("features")
        val features = parseFeatures(featuresJson)

        // Unlike loadIfNeeded, the communityId is not written to preferences here.
        val communityData = CommunityData(id, nom, type, accent, vocabulary, features, 0)
        community = communityData
        isInCommunity = true

        return communityData
    }

    /**
     * Quitte la communauté via le proxy, efface le communityId local.
     * Retourne un message d'erreur éventuel (null si succès).
     */
    suspend fun leave(ctx: Context): String? {
        val result = TogezerApi.post(
            path = "/api/communities/leave",
            body = JSONObject()
        )
        val failure = result.exceptionOrNull()

        // On failure the local state is kept and a non-null string is returned, possibly "" when
        // no message can be read; null means success.
        if (failure != null) return messageServeur(failure)

        ctx.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
            .edit().remove("communityId").apply()
        community = null
        isInCommunity = false
        return null
    }

    /** Le message d'un refus du proxy (`message` ou `messageEn` de son corps JSON), "" s'il n'y en a pas. */
    private fun messageServeur(failure: Throwable): String {
        // A failure that is not an ApiException gives a null message, and parsing "" throws, so
        // the result is "".
        val messageServeur = (failure as? ApiException)?.message
        return try {
            val j = JSONObject(messageServeur ?: "")
            // The choice uses the device locale, not the language from LanguePreference used
            // by vocab.
            if (Locale.getDefault().language == "en") {
                j.optString("messageEn", "")
            } else {
                j.optString("message", "")
            }
        } catch (e: Exception) {
            ""
        }
    }

    /** Réinitialise : efface le communityId local, la communauté et le flag */
    fun reset(ctx: Context) {
        ctx.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
            .edit().remove("communityId").apply()
        community = null
        isInCommunity = false
    }

    // MARK: - Parsing helpers

    /** Parse le JSONObject vocabulary → Map<String, String> */
    private fun parseVocab(json: JSONObject?): Map<String, String> {
        if (json == null) return emptyMap()
        val map = mutableMapOf<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Non-string values are turned into their string form by optString.
            map[key] = json.optString(key)
        }
        return map
    }

    /** Parse le JSONObject features → Map<String, Boolean> */
    private fun parseFeatures(json: JSONObject?): Map<String, Boolean> {
        if (json == null) return emptyMap()
        val map = mutableMapOf<String, Boolean>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values that are not booleans and not "true"/"false" strings become false.
            map[key] = json.optBoolean(key)
        }
        return map
    }
}
