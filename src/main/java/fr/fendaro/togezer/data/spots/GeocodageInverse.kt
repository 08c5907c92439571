package fr.fendaro.togezer.data.spots

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

object GeocodageInverse {

    /** Adresses déjà trouvées, par coordonnées arrondies à quatre décimales. */
    private val cache = mutableMapOf<String, String>()
    // L'absence de service de géocodage n'est signalée qu'une fois
    private var absenceSignalee = false

    /** Certains appareils n'ont aucun service de géocodage : ce code doit savoir vivre sans eux. */
    val disponible get() = Geocoder.isPresent()

    /**
     * Locale.US keeps the dot as the decimal separator. Rounding to four decimals maps 48.85661,
     * 2.35222 to "48.8566,2.3522", so nearby points within about ten metres share one entry.
     */
    private fun cle(latitude: Double, longitude: Double) = "%.4f,%.4f".format(Locale.US, latitude, longitude)

    @SuppressLint("NewApi")
    suspend fun adresse(contexte: Context, latitude: Double, longitude: Double): String? {
        if (!AdresseLieu.coordonneesExploitables(latitude, longitude)) return null
        if (!disponible) {
            if (!absenceSignalee) {
                absenceSignalee = true
                Log.i(TAG, "🟫 aucun service de geocodage sur cet appareil — les lieux garderont leur nom")
            }
            return null
        }
        val cle = cle(latitude, longitude)
        // Only non-empty addresses are stored. Timeouts, errors and empty answers are asked again
        // on the next call.
        cache[cle]?.let { return it }

        // The application context keeps the Geocoder from holding on to an Activity.
        val geocodage = Geocoder(contexte.applicationContext, Locale.getDefault())
        return try {
            // A null result here means no answer within DELAI_MAX_MS. An empty list means the
            // service answered without an address.
            val adresse = withTimeoutOrNull(DELAI_MAX_MS) { lire(geocodage, latitude, longitude) }
            when {
                adresse == null -> {
                    Log.w(TAG, "🟧 geocodage $cle : pas de reponse en ${DELAI_MAX_MS / 1000}s")
                    null
                }
                adresse.isEmpty() -> {
                    Log.i(TAG, "🟫 aucune adresse pour $cle")
                    null
                }
                else -> {
                    val a = adresse.first()
                    AdresseLieu.enUneLigne(
                        a.subThoroughfare, a.thoroughfare, a.locality ?: a.subAdminArea, a.postalCode,
                        a.countryName, Locale.getDefault().displayCountry,
                    ).takeIf { it.isNotEmpty() }
                        ?.also { cache[cle] = it }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "🟥 geocodage $cle : ${e.message}")
            null
        }
    }

    /** Le géocodage asynchrone n'existe qu'à partir d'Android 13 : le bloquer hors du fil principal reste la voie commune. */
    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    private suspend fun lire(geocodage: Geocoder, latitude: Double, longitude: Double): List<Address> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine { suite ->
                geocodage.getFromLocation(latitude, longitude, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(adresses: List<Address>) {
                        // The isActive check avoids resuming twice: the listener can still fire
                        // after the timeout has cancelled the coroutine.
                        if (suite.isActive) suite.resume(adresses)
                    }
                    override fun onError(explication: String?) {
                        Log.w(TAG, "🟧 geocodage refuse : ${explication ?: "sans motif"}")
                        // An error is turned into an empty list, so it is reported as "no address"
                        // rather than thrown.
                        if (suite.isActive) suite.resume(emptyList())
                    }
                })
            }
        } else withContext(Dispatchers.IO) {
            // The blocking call runs on the IO dispatcher, and a null answer becomes an empty
            // list.
            geocodage.getFromLocation(latitude, longitude, 1).orEmpty()
        }

    // Un seul rattrapage à la fois
    private var enCours = false

    /**
     * Cherche l'adresse des lieux qui n'en ont pas et la transmet à [appliquer].
     *
     * Plafonné à [AdresseLieu.PAR_OUVERTURE] par exécution : les suivants seront repris les autres fois.
     *
     * @return le nombre de lieux qui ont reçu une adresse
     */
    suspend fun completer(
        contexte: Context,
        manquants: List<Triple<String, Double, Double>>,
        appliquer: (id: String, adresse: String) -> Unit,
    ): Int {
        if (manquants.isEmpty()) return 0
        if (!disponible) {
            if (!absenceSignalee) {
                absenceSignalee = true
                Log.i(TAG, "🟫 ${manquants.size} lieu(x) sans adresse, et aucun service de geocodage sur cet appareil")
            }
            return 0
        }
        // A call made while another run is under way returns 0 at once, without querying anything.
        if (enCours) return 0
        enCours = true
        Log.d(TAG, "🟦 ${manquants.size} lieu(x) sans adresse — rattrapage de ${AdresseLieu.PAR_OUVERTURE} au plus")

        var ajoutes = 0
        try {
            for ((id, latitude, longitude) in manquants.take(AdresseLieu.PAR_OUVERTURE)) {
                adresse(contexte, latitude, longitude)?.let {
                    appliquer(id, it)
                    ajoutes++
                }
                // Pause entre deux requêtes
                delay(AdresseLieu.DELAI_ENTRE_DEUX_MS)
            }
        } finally {
            // Resetting the flag in finally also covers cancellation. Without it, every later call
            // would return 0.
            enCours = false
        }

        if (ajoutes > 0) {
            // The remaining count includes entries beyond the cap. For example, 25 missing with 7
            // found leaves 18.
            Log.d(TAG, "🟩 $ajoutes lieu(x) complete(s) — restants : ${(manquants.size - ajoutes).coerceAtLeast(0)}")
        }
        return ajoutes
    }

    private const val TAG = "Adresse"

    /** Attente maximale d'une réponse du géocodage. */
    private const val DELAI_MAX_MS = 8_000L
}
