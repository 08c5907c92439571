/*
 * Sends JSON requests to the backend and hands back a Result instead of throwing. Each verb builds
 * the URL from BASE_URL plus the path, sets the API key and an optional bearer token, picks a read
 * timeout from the path, then reads either the success stream or the error stream. A non-2xx reply
 * becomes an ApiException carrying the real status code and the response text; network and JSON
 * parsing errors come back as the caught exception. AI routes go through refusQuotaIA before GET
 * and POST, and a successful POST or DELETE on an AI route consumes one AI call through
 * UsageQuotaManager.
 */
package fr.fendaro.togezer.data.api

import android.util.Log
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.features.freemium.UsageQuotaManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client HTTP vers le backend Togezer.
 *
 * Timeout adapté par route, refus en amont si quota IA dépassé ou session
 * absente, échecs renvoyés avec le code HTTP réel (l'appelant branche par
 * (e as? ApiException)?.code).
 */
object TogezerApi {

    /**
     * The getter re-reads TogezerBackendConfig on each access, so a changed base URL takes effect
     * on the next request.
     */
    val BASE_URL: String get() = TogezerBackendConfig.BASE_URL
    val API_KEY: String = "YOUR_API_KEY"

    // Familles réputées "IA".
    private val FAMILLES_IA = listOf(
        "/api/ai/", "/api/brain/", "/api/agent/", "/api/compass/",
        "/api/personality/", "/api/predictor/", "/api/social-dna/",
        "/api/serendipity/", "/api/translate", "/api/voice/"
    )

    // Timeout par route — les IA et la curation photo sont plus longues.
    private fun timeoutFor(path: String): Int = when {
        // The first matching branch wins, so order settles overlaps: "/api/ai/translate" matches
        // "/api/ai/" before "translate" is tested and gets 45_000 rather than 30_000. Paths not
        // listed fall back to 15_000.
        path.contains("photo-curator") -> 90_000
        path.contains("serendipity")   -> 60_000
        path.contains("plan-auto")     -> 60_000
        path.contains("voice/ask")     -> 45_000
        path.contains("personality")   -> 45_000
        path.contains("/api/ai/")      -> 45_000
        path.contains("translate")     -> 30_000
        else                           -> 15_000
    }

    /**
     * Matches by prefix, so "/api/ai/chat?x=1" counts as an AI call but "api/ai/chat" without the
     * leading slash does not. "/api/translate" has no trailing slash, so "/api/translate-batch"
     * matches as well.
     */
    private fun estAppelIA(path: String): Boolean =
        FAMILLES_IA.any { path.startsWith(it) }

    // Journalise un échec HTTP, sans la query string.
    private fun traceEchec(verbe: String, path: String, code: Int) {
        Log.e("TogezerApi", "\uD83D\uDFE5 $verbe ${path.substringBefore('?')} → HTTP $code")
    }

    // Refus préventifs avant un appel IA (→ 401/429 typés).
    private suspend fun refusQuotaIA(path: String): Result<JSONObject>? {
        // Returns null to let the request proceed, or a ready failure. Checks run in this order:
        // kill switch (503), session (401), quota (429). A missing session is therefore reported
        // before an exhausted quota, and non-AI paths skip every check.
        if (!estAppelIA(path)) return null
        // Le kill-switch AI_FEATURES_GLOBAL coupé, aucune route IA ne part.
        ApiException.contexte?.let { if (!FeatureFlags.isEnabled(it, FeatureFlags.Flag.AI_FEATURES_GLOBAL)) return Result.failure(ApiException(503, "ia_coupee")) }
        if (!UsageQuotaManager.sessionPrete())
            return Result.failure(ApiException(401, "session_absente"))
        // autorise only tests the quota here; consommer decrements it later, after a 2xx reply.
        if (!UsageQuotaManager.autorise(UsageQuotaManager.Quota.AI_CALLS))
            return Result.failure(ApiException(429, "quota_ia_atteint"))
        return null
    }

    /**
     * GET applies the AI refusal checks but never calls consommer, so a successful AI GET is not
     * counted against the quota.
     */
    suspend fun get(
        path: String,
        authenticated: Boolean = true,
        timeoutMs: Int = timeoutFor(path)
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        // return@withContext exits the IO block with the refusal before any connection is opened.
        refusQuotaIA(path)?.let { return@withContext it }
        try {
            val url = URL("$BASE_URL$path")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("x-api-key", API_KEY)
                setRequestProperty("Content-Type", "application/json")
                if (authenticated) {
                    // When no token is available, the header is left out and the request still
                    // goes out.
                    AuthManager.currentIdToken()?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
                // Connection setup is capped at 15 seconds on every route; only the read timeout
                // depends on the path.
                connectTimeout = 15_000
                readTimeout = timeoutMs
            }
            // Reading responseCode sends the request and blocks until the headers arrive. A
            // timeout here surfaces as an exception caught below.
            val code = conn.responseCode
            val body = if (code in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                // errorStream may be null, hence the "Error 404"-style text handed to
                // ApiException.
                conn.errorStream?.bufferedReader()?.readText() ?: "Error $code"
            }
            conn.disconnect()
            // A 2xx body that is not a JSON object (an empty string or an array) makes JSONObject
            // throw, and the catch turns that into a failure.
            if (code in 200..299) Result.success(JSONObject(body))
            else { traceEchec("GET", path, code); Result.failure(ApiException(code, body)) }
        } catch (e: Exception) {
            // Timeouts, connection errors and parse errors keep their own exception type rather
            // than ApiException, so (e as? ApiException)?.code gives null for them.
            Result.failure(e)
        }
    }

    /**
     * Follows the same flow as get and adds the request body; the default body is an empty JSON
     * object, sent as "{}".
     */
    suspend fun post(
        path: String,
        body: JSONObject = JSONObject(),
        authenticated: Boolean = true,
        timeoutMs: Int = timeoutFor(path)
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        refusQuotaIA(path)?.let { return@withContext it }
        try {
            val url = URL("$BASE_URL$path")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("x-api-key", API_KEY)
                setRequestProperty("Content-Type", "application/json")
                if (authenticated) {
                    AuthManager.currentIdToken()?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
                connectTimeout = 15_000
                readTimeout = timeoutMs
            }
            // use closes the writer before responseCode is read, so the whole body is written
            // first.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            val resp = if (code in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                conn.errorStream?.bufferedReader()?.readText() ?: "Error $code"
            }
            conn.disconnect()
            if (code in 200..299) {
                // Consumption happens only on 2xx, so a 500 from an AI route leaves the quota
                // untouched.
                if (estAppelIA(path)) UsageQuotaManager.consommer(UsageQuotaManager.Quota.AI_CALLS)
                Result.success(JSONObject(resp))
            } else { traceEchec("POST", path, code); Result.failure(ApiException(code, resp)) }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Unlike get and post, PUT does not call refusQuotaIA and never consumes quota, even on an AI
     * path.
     */
    suspend fun put(
        path: String,
        body: JSONObject = JSONObject(),
        authenticated: Boolean = true,
        timeoutMs: Int = timeoutFor(path)
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL$path")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                setRequestProperty("x-api-key", API_KEY)
                setRequestProperty("Content-Type", "application/json")
                if (authenticated) {
                    AuthManager.currentIdToken()?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
                connectTimeout = 15_000
                readTimeout = timeoutMs
            }
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            val resp = if (code in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                conn.errorStream?.bufferedReader()?.readText() ?: "Error $code"
            }
            conn.disconnect()
            if (code in 200..299) Result.success(JSONObject(resp))
            else { traceEchec("PUT", path, code); Result.failure(ApiException(code, resp)) }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * DELETE skips the refusal checks but still consumes one AI call after a 2xx reply on an AI
     * path.
     */
    suspend fun delete(
        path: String,
        authenticated: Boolean = true,
        timeoutMs: Int = timeoutFor(path)
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL$path")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                setRequestProperty("x-api-key", API_KEY)
                setRequestProperty("Content-Type", "application/json")
                if (authenticated) {
                    AuthManager.currentIdToken()?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
                connectTimeout = 15_000
                readTimeout = timeoutMs
            }
            val code = conn.responseCode
            val resp = if (code in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                conn.errorStream?.bufferedReader()?.readText() ?: "Error $code"
            }
            conn.disconnect()
            if (code in 200..299) {
                if (estAppelIA(path)) UsageQuotaManager.consommer(UsageQuotaManager.Quota.AI_CALLS)
                Result.success(JSONObject(resp))
            } else { traceEchec("DELETE", path, code); Result.failure(ApiException(code, resp)) }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
