package fr.fendaro.togezer.data.spots

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suggestions d'adresses au fil de la frappe, via `android.location.Geocoder` : aucun SDK tiers.
 * On garde tous les résultats exploitables pour proposer un choix parmi quelques propositions.
 */
object RechercheAdresse {

    /** Un service de géocodage est-il même présent ? Sinon, la frappe ne doit rien afficher. */
    val disponible: Boolean get() = Geocoder.isPresent()

    /** Longueur minimale du texte avant toute recherche. */
    const val LONGUEUR_MIN = 3

    /** Nombre maximal de résultats demandés au service. */
    private const val RESULTATS_MAX = 5

    /** Temps accordé au service. Au-delà, la recherche est considérée comme échouée. */
    private const val DELAI_MAX_MS = 8_000L

    private const val TAG = "RechercheAdresse"

    sealed interface Issue {
        data class Trouve(val suggestions: List<Suggestion>) : Issue

        /** Le service a répondu, mais sans résultat exploitable. */
        object Aucune : Issue

        /** Aucun service de géocodage sur cet appareil — la recherche le dit, pas « aucun résultat ». */
        object Indisponible : Issue

        /** Délai dépassé ou service en erreur. */
        object Echec : Issue
    }

    data class Suggestion(
        val titre: String,
        val detail: String,
        val latitude: Double,
        val longitude: Double,
    )

    suspend fun chercher(context: Context, texte: String): Issue {
        val requete = texte.trim()
        /**
         * Text that is too short counts as having no result, not as a failure.
         */
        if (requete.length < LONGUEUR_MIN) return Issue.Aucune
        if (!disponible) {
            Log.i(TAG, "🟫 aucun service de geocodage sur cet appareil — la recherche le dit")
            return Issue.Indisponible
        }

        /**
         * The application context keeps the geocoder from holding on to an activity.
         */
        val geocodeur = Geocoder(context.applicationContext, Locale.getDefault())
        return try {
            val adresses = withTimeoutOrNull(DELAI_MAX_MS) {
                lire(geocodeur, requete)
            } ?: run {
                Log.w(TAG, "🟧 « $requete » : pas de reponse en ${DELAI_MAX_MS / 1000}s")
                // This returns from chercher itself, not just from run, so a timeout skips the
                // mapping below.
                return Issue.Echec
            }
            val suggestions = adresses.mapNotNull { suggestion(it) }
                .distinctBy { it.titre to it.detail }
            if (suggestions.isEmpty()) Issue.Aucune else Issue.Trouve(suggestions)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "🟥 « $requete » : ${e.message}")
            Issue.Echec
        }
    }

    private fun suggestion(a: Address): Suggestion? {
        // Address.getLatitude throws when no latitude is set, so the has* checks must come before
        // any read.
        if (!a.hasLatitude() || !a.hasLongitude()) return null
        // Même garde qu'AdresseLieu : des coordonnées inexploitables écartent le résultat.
        if (!AdresseLieu.coordonneesExploitables(a.latitude, a.longitude)) return null

        val ligne1 = listOfNotNull(a.subThoroughfare, a.thoroughfare)
            .joinToString(" ").takeIf { it.isNotBlank() }
        val ville = a.locality ?: a.subAdminArea
        val nomLieu = a.featureName
            ?.takeIf { it != a.subThoroughfare && it.isNotBlank() }

        // Without any usable label, the result is dropped rather than shown empty.
        val titre = nomLieu ?: ligne1 ?: ville ?: a.getAddressLine(0) ?: return null
        // For example, "75001" and "Paris" give "75001 Paris". With no city, only "75001" is kept.
        val localite = a.postalCode?.let { cp -> if (ville != null) "$cp $ville" else cp } ?: ville
        // Le libellé répété dans le détail ne sert à rien : on l'enlève s'il s'y glisse.
        val detail = listOfNotNull(ligne1, localite, a.countryName)
            .filter { it != titre }
            .joinToString(", ")

        return Suggestion(titre, detail, a.latitude, a.longitude)
    }

    /**
     * Appel selon la version d'Android : par rappel à partir de l'API 33, appel bloquant sur
     * Dispatchers.IO pour les plus anciennes.
     */
    @Suppress("DEPRECATION")
    private suspend fun lire(geocodeur: Geocoder, requete: String): List<Address> =
        if (Build.VERSION.SDK_INT >= 33) {
            suspendCancellableCoroutine { suite ->
                geocodeur.getFromLocationName(
                    requete,
                    RESULTATS_MAX,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: List<Address>) {
                            // After a timeout cancels the coroutine, the service can still call
                            // back. The isActive check stops a resume on a coroutine that is
                            // already finished.
                            if (suite.isActive) suite.resume(addresses)
                        }
                        override fun onError(errorMessage: String?) {
                            // onError may follow or race with onGeocode, and the continuation must
                            // be resumed at most once.
                            if (suite.isActive) {
                                suite.resumeWithException(
                                    IllegalStateException("refusee : ${errorMessage ?: "sans motif"}"),
                                )
                            }
                        }
                    },
                )
            }
        } else {
            withContext(Dispatchers.IO) {
                // Before API 33 the call can return null, which is treated as an empty list.
                geocodeur.getFromLocationName(requete, RESULTATS_MAX).orEmpty()
            }
        }
}
