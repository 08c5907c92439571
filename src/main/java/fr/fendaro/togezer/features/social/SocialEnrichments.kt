/*
 * Sends a transcript to the backend's plan-parsing endpoint off the main thread and maps the
 * returned plan object to ParsedIntent. A second helper opens the system chooser to share plain
 * text.
 */
package fr.fendaro.togezer.features.social

import android.content.Context
import android.content.Intent

import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.data.api.BackendHeaders
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import fr.fendaro.togezer.ui.theme.TogezerMint

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private val dateFmt = SimpleDateFormat("d MMM HH:mm", Locale.FRANCE)

private val db = FirebaseFirestore.getInstance()


/**
 * Returns null on any exception, including a failed connection, an HTTP error status surfacing
 * when the reply is read, or malformed JSON. It also returns null when the reply has no plan
 * object.
 */
suspend fun parseVoiceIntent(transcript: String): ParsedIntent? = withContext(Dispatchers.IO) {
  try {
    val url = URL(TogezerBackendConfig.BASE_URL.plus("/intent/parse-plan"))
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    // Headers must be set before the output stream is opened, because writing the body opens the
    // connection.
    BackendHeaders.poserCleEtAuthorization(conn)
    conn.doOutput = true
    val body = JSONObject().apply { put("text", transcript) }
    conn.outputStream.write(body.toString().toByteArray())
    val txt = conn.inputStream.bufferedReader().readText()
    val p = JSONObject(txt).optJSONObject("plan") ?: return@withContext null
    // Absent fields become empty strings and participants becomes 0, so a plan of {"type":"trip"}
    // yields ParsedIntent("trip","","","","",0,"").
    return@withContext ParsedIntent(p.optString("type",""), p.optString("title",""), p.optString("destination",""),
      p.optString("date",""), p.optString("duration",""), p.optInt("participants",0), p.optString("budget",""))
  } catch (e: Exception) {  return@withContext null  }

}

/**
 * The chooser title defaults to "Partager" when none is given.
 */
fun shareText(context: Context, text: String, title: String = "Partager") {
  val i = Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_TEXT, text); type = "text/plain" }
  context.startActivity(Intent.createChooser(i, title))
}
