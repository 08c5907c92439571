/*
 * Points the surprise feature at an Appwrite server and writes documents to its databases over
 * plain HTTP. AppwriteClient only holds settings. Each read of its endpoint or of databases builds
 * a fresh value, so a change to the debug backend applies from the next call.
 * AppwriteDatabases.createDocument sends the POST on the IO dispatcher and turns every failure,
 * whether an HTTP error code or a thrown exception, into a failed Result.
 */
package fr.fendaro.togezer.features.surprise

import fr.fendaro.togezer.util.EmulateurDebug
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Le serveur Appwrite du mode surprise : son adresse, le projet, la base et ses collections
 * ([databases]). Avec le réglage de debug [EmulateurDebug.backend], l'adresse est celle du backend
 * de remplacement, sous `/v1`.
 */
object AppwriteClient {
    val APPWRITE_ENDPOINT: String get() = EmulateurDebug.backend?.let { "$it/v1" } ?: "https://cloud.appwrite.io/v1"
    const val APPWRITE_PROJECT = "togezer"
    const val APPWRITE_DATABASE = "togezer"
    val databases: AppwriteDatabases get() = AppwriteDatabases(APPWRITE_ENDPOINT, APPWRITE_PROJECT, APPWRITE_DATABASE)
}

/** Les documents d'une base Appwrite, par son API REST (`/databases/{base}/collections/{collection}/documents`). */
class AppwriteDatabases(val endpoint: String, val project: String, val databaseId: String) {

    /** Crée un document de [data] dans [collectionId] ; rend le document créé, ou un échec. */
    suspend fun createDocument(collectionId: String, data: JSONObject): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL("$endpoint/databases/$databaseId/collections/$collectionId/documents").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("X-Appwrite-Project", project)
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 15_000
                readTimeout = 30_000
            }
            // The server picks the document id from the literal unique(), and the caller's fields
            // go under data.
            OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("documentId", "unique()").put("data", data).toString()) }
            val code = conn.responseCode
            // Error replies are read from errorStream, which can be null; the body then reads as
            // an empty string.
            val corps = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
            conn.disconnect()
            // A non-2xx code throws inside runCatching, so the caller gets a failure that carries
            // the code and the body, for example "Appwrite 404 …".
            if (code !in 200..299) error("Appwrite $code $corps")
            JSONObject(corps)
        }
    }
}
