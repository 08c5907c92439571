/*
 * Runs one coroutine per band id that, every 5 minutes, reads the last known location and posts it
 * with the band id to the serendipity check endpoint, then forwards a successful response to
 * SerendipityReveal. start and stop keep the set of active band ids in shared preferences, and
 * restoreAll replays start for each stored id. The jobs map ties each band id to its loop, so a
 * duplicate start is ignored and stop can cancel the loop. Loops run on the IO dispatcher under a
 * SupervisorJob, so one failing loop does not cancel the others.
 */
package fr.fendaro.togezer.features.serendipity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Worker qui envoie la localisation GPS toutes les 5 min
 * pour chaque Bande active de l'utilisateur.
 */
object SerendipityPingWorker {
    /**
     * Keyed by band id; an entry exists from the moment start launches a loop until stop removes
     * it.
     */
    private val jobs = mutableMapOf<String, Job>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Démarre le ping GPS toutes les 5 min pour une Bande donnée.
     */
    fun start(context: Context, bandId: String) {
        if (jobs.containsKey(bandId)) return

        // Sauvegarde l'état dans SharedPreferences
        val prefs = context.getSharedPreferences("serendipity", Context.MODE_PRIVATE)
        // The set returned by getStringSet is not modified; a new set with bandId added is stored,
        // and adding an id that is already there changes nothing.
        prefs.edit().putStringSet("activeBands", (prefs.getStringSet("activeBands", emptySet()) ?: emptySet()) + bandId).apply()

        jobs[bandId] = scope.launch {
            val fusedClient = LocationServices.getFusedLocationProviderClient(context)

            while (isActive) {
                try {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                        // Without permission the loop sleeps and checks again instead of ending,
                        // so a later grant is picked up.
                        delay(5 * 60 * 1000L) // Permission refusée → retry dans 5 min
                        continue
                    }

                    // lastLocation is the cached fix and may be null or old; await suspends until
                    // the task completes.
                    val location = fusedClient.lastLocation.await()
                    // With no fix or no signed-in user, this round sends nothing and the loop
                    // waits for the next one.
                    if (location != null && FirebaseAuth.getInstance().currentUser?.uid != null) {
                        // Envoie au backend
                        val body = JSONObject().apply {
                            put("lat", location.latitude)
                            put("lng", location.longitude)
                            put("bandId", bandId)
                        }
                        TogezerApi.post("/api/serendipity/check", body).onSuccess { SerendipityReveal.depuisReponse(it) }

                        Log.d("Serendipity", "🌀 Ping: ${location.latitude},${location.longitude} band=$bandId")
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from stop ends the loop instead of being
                    // caught by the generic handler below.
                    throw e
                } catch (e: Exception) {
                    Log.w("Serendipity", "🌀 Ping failed: ${e.message}")
                }
                // Outside the try block, so a cancellation during the wait ends the loop directly.
                delay(5 * 60 * 1000L)
            }
        }
    }

    /** Arrête le ping GPS pour une Bande. */
    fun stop(context: Context, bandId: String) {
        // Cancels the loop if one exists; the id is removed from preferences even when no loop was
        // running.
        jobs.remove(bandId)?.cancel()
        val prefs = context.getSharedPreferences("serendipity", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("activeBands", (prefs.getStringSet("activeBands", emptySet()) ?: emptySet()) - bandId).apply()
    }

    /** Relance les pings des Bandes actives enregistrées. */
    fun restoreAll(context: Context) {
        val prefs = context.getSharedPreferences("serendipity", Context.MODE_PRIVATE)
        val bands = prefs.getStringSet("activeBands", emptySet()) ?: emptySet()
        // start skips ids already in jobs, so repeated restoreAll calls do not duplicate loops.
        bands.forEach { start(context, it) }
    }
}
