// Stand-in for the app's backend server (the one reached through TogezerBackendConfig.BASE_URL):
// a small HTTP server on 127.0.0.1 that answers the routes the app calls, with the status codes
// and JSON shapes its callers parse. Data is kept in memory for the life of the process.
// Routes that would need a language or vision model answer a plain reply built from the request.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

object BackendStub {

    /** Prefix of the ID tokens handed out by the Firebase Auth stand-in; the uid follows it. */
    const val PREFIXE_JETON = "stub-id-token."

    /** The API key the client sends, read from the app's config (same value the app sends). */
    val cle: String by lazy {
        runCatching {
            Class.forName("fr.fendaro.togezer.data.api.TogezerBackendConfig")
                .getField("API_KEY").get(null) as String
        }.getOrDefault("YOUR_API_KEY")
    }

    /**
     * How the server reads and writes the app's own documents (the Firestore and Auth
     * stand-ins), when a test or the start command wires them. Unwired, the server answers from
     * what it was told through its own routes.
     */
    interface Documents {
        /** Fields of the document at [chemin] ("groups/abc"), or null if absent. */
        fun lire(chemin: String): Map<String, Any?>?
        /** Merges [champs] into the document at [chemin]; a null value removes the field. */
        fun ecrire(chemin: String, champs: Map<String, Any?>)
        /** The documents of the collection at [chemin] ("communities"), by id. */
        fun tous(chemin: String): Map<String, Map<String, Any?>> = emptyMap()
        /** Sign-in account of [uid]: email, emailVerified, providers (list), displayName. */
        fun compte(uid: String): Map<String, Any?>? = null
        /** Deletes the sign-in account of [uid], as the server's admin access does. */
        fun supprimerCompte(uid: String) {}
    }

    @Volatile var documents: Documents? = null

    /** Everything the server keeps. */
    val donnees = Donnees()

    private var serveur: HttpServer? = null
    private var url: String? = null

    @Synchronized fun start(): String {
        url?.let { return it }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.executor = Executors.newCachedThreadPool(ThreadFactory { r ->
            Thread(r, "backend-stub").apply { isDaemon = true }
        })
        s.createContext("/") { traiter(it) }
        s.start()
        serveur = s
        return "http://127.0.0.1:${s.address.port}".also { url = it }
    }

    @Synchronized fun stop() {
        serveur?.stop(0)
        serveur = null
        url = null
    }

    /** Base URL while running (links to files it serves are built on it). */
    fun base(): String = url ?: "http://127.0.0.1"

    // ------------------------------------------------------------------ routing

    class Route(
        val verbe: String,
        val motif: List<String>,
        val publique: Boolean,
        val sansCle: Boolean,
        val h: Appel.() -> Any?,
    )

    private val routes = ArrayList<Route>()

    /** Declares a route; `{x}` segments are bound into [Appel.v]. */
    fun route(verbe: String, motif: String, publique: Boolean = false, sansCle: Boolean = false, h: Appel.() -> Any?) {
        routes += Route(verbe, motif.split('/').filter { it.isNotEmpty() }, publique, sansCle, h)
    }

    init {
        RoutesDonnees.declarer(this)
        RoutesIA.declarer(this)
        RoutesAppwrite.declarer(this)
        RoutesNominatim.declarer(this)
        RoutesGoogleNews.declarer(this)
    }

    private fun trouver(verbe: String, segments: List<String>): Pair<Route, Map<String, String>>? {
        for (r in routes) {
            if (r.verbe != verbe || r.motif.size != segments.size) continue
            val vars = HashMap<String, String>()
            val ok = r.motif.indices.all { i ->
                val m = r.motif[i]
                if (m.startsWith("{")) { vars[m.trim('{', '}')] = segments[i]; true } else m == segments[i]
            }
            if (ok) return r to vars
        }
        return null
    }

    private fun traiter(ex: HttpExchange) {
        val rep = try {
            repondre(ex)
        } catch (e: Refus) {
            e.rep
        } catch (e: Exception) {
            Rep(500, obj("error" to "erreur_interne", "message" to (e.message ?: e.javaClass.simpleName)))
        }
        val octets = rep.octets ?: rep.corps.toByteArray()
        ex.responseHeaders.add("Content-Type", rep.type)
        ex.sendResponseHeaders(rep.code, if (octets.isEmpty()) -1 else octets.size.toLong())
        if (octets.isNotEmpty()) ex.responseBody.use { it.write(octets) }
        ex.close()
    }

    private fun repondre(ex: HttpExchange): Rep {
        val brut = ex.requestBody.readBytes()
        val uri = ex.requestURI
        val segments = uri.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val (route, vars) = trouver(ex.requestMethod, segments)
            ?: return Rep(404, obj("error" to "route_inconnue", "route" to "${ex.requestMethod} ${uri.rawPath}"))
        if (!route.sansCle && ex.requestHeaders.getFirst("x-api-key") != cle) {
            return Rep(401, obj("error" to "cle_api_invalide", "raison" to "cle_api_invalide"))
        }
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val uid = auth.removePrefix("Bearer ").takeIf { auth.startsWith("Bearer $PREFIXE_JETON") }
            ?.removePrefix(PREFIXE_JETON)?.takeIf { it.isNotBlank() && it !in donnees.supprimes }
        if (!route.publique && uid == null) {
            return Rep(401, obj("error" to "session_absente", "raison" to "session_absente"))
        }
        val params = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val corps = brut.takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(String(it)) }.getOrNull() }
            ?: JSONObject()
        val appel = Appel(ex.requestMethod, uri.rawPath, params, corps, uid, vars)
        val resultat = synchronized(donnees) { route.h(appel) }
        return when (resultat) {
            is Rep -> resultat
            is JSONObject -> Rep(200, resultat)
            null -> Rep(200, JSONObject().put("ok", true))
            else -> Rep(200, obj("ok" to true, "resultat" to resultat))
        }
    }
}

/** One request, as the handlers see it. */
class Appel(
    val verbe: String,
    val chemin: String,
    val params: Map<String, String>,
    val corps: JSONObject,
    private val uidOuNull: String?,
    private val vars: Map<String, String>,
) {
    /** The caller (authenticated routes only). */
    val uid: String get() = uidOuNull ?: throw Refus(401, "session_absente")
    val uidConnu: String? get() = uidOuNull
    fun v(nom: String): String = vars.getValue(nom)
    /** Non-blank string field of the body, or null. */
    fun s(cle: String): String? = corps.chaine(cle)
    fun q(cle: String): String? = params[cle]?.takeIf { it.isNotBlank() }
    /** All the words the user typed in the body, for the model stand-ins. */
    fun mots(): String = textes(corps).joinToString(" ").trim()

    private fun textes(v: Any?): List<String> = when (v) {
        is JSONObject -> v.keys().asSequence()
            .filter { it !in setOf("lang", "language", "imageBase64", "audioBase64", "model", "platform", "currency", "now") }
            .flatMap { textes(v.opt(it)) }.toList()
        is JSONArray -> (0 until v.length()).flatMap { textes(v.opt(it)) }
        is String -> listOf(v).filter { it.isNotBlank() && it.length < 2000 }
        else -> emptyList()
    }
}

/** A reply: a status code and a JSON (or other) body. */
class Rep(val code: Int, val corps: String, val type: String = "application/json; charset=utf-8", val octets: ByteArray? = null) {
    constructor(code: Int, json: JSONObject) : this(code, json.toString())
}

/** Thrown by a handler to answer with an error at once. */
class Refus(code: Int, erreur: String, vararg extra: Pair<String, Any?>) : RuntimeException(erreur) {
    val rep = Rep(code, obj("error" to erreur, "raison" to erreur, *extra))
}

fun refus(code: Int, erreur: String, vararg extra: Pair<String, Any?>): Nothing = throw Refus(code, erreur, *extra)

// ------------------------------------------------------------------ JSON helpers

/** A JSON object; a null value leaves its key out (callers read an absent key as "" or null). */
fun obj(vararg p: Pair<String, Any?>): JSONObject = JSONObject().apply { p.forEach { (k, v) -> if (v != null && v != JSONObject.NULL) put(k, enJson(v)) } }

fun enJson(v: Any?): Any? = when (v) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray -> v
    is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> if (x != null) put(k.toString(), enJson(x)) } }
    is Iterable<*> -> JSONArray().apply { v.forEach { put(enJson(it)) } }
    is Array<*> -> JSONArray().apply { v.forEach { put(enJson(it)) } }
    else -> v
}

fun JSONObject.chaine(cle: String): String? =
    if (!has(cle) || isNull(cle)) null else optString(cle).trim().takeIf { it.isNotEmpty() && it != "null" }

fun JSONArray?.chaines(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() && s != "null" } }

fun JSONArray?.objets(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** Plain Kotlin values of a JSON value (for the document hook). */
fun enKotlin(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> v.keys().asSequence().associateWith { enKotlin(v.opt(it)) }
    is JSONArray -> (0 until v.length()).map { enKotlin(v.opt(it)) }
    else -> v
}
