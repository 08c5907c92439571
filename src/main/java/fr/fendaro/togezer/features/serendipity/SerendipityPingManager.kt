/*
 * Sends the device location to the backend's serendipity ping endpoint on a repeating 30-minute
 * main-thread timer, and passes any convergence the server reports to SerendipityReveal. start
 * sets an in-memory running flag and a persisted enabled flag, then schedulePing pings at once and
 * reposts itself; stop clears both flags and drops the pending repost. resumeIfEnabled restarts
 * the loop from the persisted flag when the in-memory one is false. pingNow needs a signed-in user
 * and fine-location permission, skips if the last successful ping is under 25 minutes old, and
 * does the HTTP call on a new thread.
 */
package fr.fendaro.togezer.features.serendipity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.BackendHeaders
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Manager des pings Serendipity.
 *
 * Envoie la position GPS toutes les 30 min au backend.
 *
 * Architecture : Handler + Thread.
 */
object SerendipityPingManager {

    private const val TAG = "SerendipityPing"
    private const val PREFS = "togezer_serendipity"
    private const val PING_INTERVAL_MS = 30 * 60 * 1000L  // 30 min
    /**
     * The 5-minute margin below PING_INTERVAL_MS lets each timer tick through even when the last
     * success was stamped late; for example, a success stamped 10 s after a tick still leaves 29
     * min 50 s before the next tick, which is at least 25 min.
     */
    private const val MIN_INTERVAL_MS = 25 * 60 * 1000L   // 25 min (grace)

    private val BACKEND = TogezerBackendConfig.BASE_URL
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Not persisted, so it is false again in a new process; resumeIfEnabled compares it with the
     * stored flag for that reason.
     */
    private var isRunning = false

    /** Démarre le monitoring serendipity */
    fun start(context: Context) {
        // Prevents a second self-reposting chain; without it two loops would ping in parallel.
        if (isRunning) return
        isRunning = true
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", true).apply()
        schedulePing(context)
        Log.d(TAG, "🌀 Serendipity monitoring STARTED")
    }

    /** Arrête le monitoring serendipity */
    fun stop(context: Context) {
        isRunning = false
        // The null token removes every callback and message on this handler, which here are only
        // the reposted schedulePing calls.
        handler.removeCallbacksAndMessages(null)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", false).apply()
        Log.d(TAG, "🌀 Serendipity monitoring STOPPED")
    }

    /** État du monitoring */
    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("enabled", false)
    }

    /** Reprend le monitoring si activé */
    fun resumeIfEnabled(context: Context) {
        // The isRunning check keeps a loop that is already running from being started a second
        // time.
        if (isEnabled(context) && !isRunning) {
            start(context)
        }
    }

    /** Envoie un ping immédiat */
    fun pingNow(context: Context) {
        // Returns silently with no signed-in user, so a scheduled tick simply waits for the next
        // one.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // Rate limit local : don't ping too often (25 min min)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong("lastPing", 0L)
        // lastPing defaults to 0, so the first ping always passes; it is written only on HTTP 200,
        // so a failed ping is retried on the next tick, while a manual call within 25 minutes of a
        // success is dropped.
        if (System.currentTimeMillis() - last < MIN_INTERVAL_MS) return

        val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        // Requests a fresh fix at balanced power with no cancellation token; a null location means
        // no fix, and nothing is sent.
        fusedClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location == null) return@addOnSuccessListener
                // Task success listeners run on the main thread, so the blocking network work
                // moves to a new thread.
                thread {
                    try {
                        val conn = URL("$BACKEND/api/serendipity/ping")
                            .openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/json")
                        // Runs after the method and content type are set and before the body is
                        // written, while request headers can still be added.
                        BackendHeaders.poserCleEtAuthorizationBloquant(conn)
                        conn.connectTimeout = 15000
                        conn.doOutput = true

                        val body = JSONObject().apply {
                            put("lat", location.latitude)
                            put("lng", location.longitude)
                            put("accuracy", location.accuracy)
                        }
                        conn.outputStream.write(body.toString().toByteArray())

                        // Reading responseCode completes the request; any status other than 200,
                        // including other 2xx codes, is logged as a refusal and leaves lastPing
                        // unchanged.
                        if (conn.responseCode == 200) {
                            val resp = JSONObject(conn.inputStream.bufferedReader().readText())
                            // Mémorise l'heure du dernier ping réussi
                            prefs.edit().putLong("lastPing", System.currentTimeMillis()).apply()

                            // Le serveur signale une convergence
                            if (resp.optBoolean("triggered")) {
                                Log.d(TAG, "🌀 CONVERGENCE DETECTED!")
                                // SerendipityReveal checks triggered again itself and keeps only
                                // non-blank friend names.
                                SerendipityReveal.depuisReponse(resp)
                            }
                        } else {
                            Log.e(TAG, "🟥 Ping refusé : HTTP ${conn.responseCode}")
                        }
                        conn.disconnect()
                        Log.d(TAG, "🌀 Ping sent (${location.latitude}, ${location.longitude})")
                    } catch (e: Exception) {
                        Log.e(TAG, "🟥 Ping failed: ${e.message}")
                    }
                }
            }
    }

    /** Planifie le prochain ping dans 30 min */
    private fun schedulePing(context: Context) {
        // A repost that fires after stop finds isRunning false and ends the chain here.
        if (!isRunning) return
        pingNow(context)
        // The repost does not wait for the asynchronous location and network work, so ticks stay
        // 30 minutes apart whatever the request takes.
        handler.postDelayed({ schedulePing(context) }, PING_INTERVAL_MS)
    }
}
