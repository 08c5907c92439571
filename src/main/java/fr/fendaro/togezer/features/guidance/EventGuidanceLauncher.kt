package fr.fendaro.togezer.features.guidance

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.WindowManager

/**
 * EventGuidanceLauncher — lance et arrete la navigation guidee vers une destination.
 */
object EventGuidanceLauncher {

    /**
     * Lancement synchrone — utilise si le RouteResult est deja calcule.
     * Demarre la navigation sans attendre la Directions API.
     */
    fun launch(
        ctx: Context,
        destLat: Double,
        destLng: Double,
        destinationName: String,
        mode: TransportMode = TransportMode.Automobile,
        route: RouteResult
    ) {
        Log.d("EventGuidanceLauncher", "🚀 launch → $destinationName ($mode)")
        // Uses the given route as is and makes no Directions call.
        RouteManager.shared.startNavigation(destLat, destLng, destinationName, mode, route)
    }

    /**
     * Lancement async complet : calcule la route via Directions API puis demarre la nav.
     * @param languageCode code langue ("fr", "en"...) pour les instructions
     */
    suspend fun launchAsync(
        ctx: Context,
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        destinationName: String,
        mode: TransportMode = TransportMode.Automobile,
        languageCode: String = "fr"
    ): Boolean {
        Log.d("EventGuidanceLauncher", "🚀 launchAsync → $destinationName ($mode)")
        val route = DirectionsService.calculateRoute(
            originLat, originLng,
            destLat, destLng,
            mode, languageCode
        )
        // On failure the error goes to RouteManager and navigation is not started.
        if (route == null) {
            Log.w("EventGuidanceLauncher", "🟥 launchAsync : calcul route echoue")
            RouteManager.shared.setError("Impossible de calculer l'itineraire")
            return false
        }
        RouteManager.shared.startNavigation(destLat, destLng, destinationName, mode, route)
        return true
    }

    /**
     * The keep-screen-on flag is cleared only when ctx is an Activity. Otherwise the flag is left
     * unchanged.
     */
    fun stop(ctx: Context) {
        Log.d("EventGuidanceLauncher", "🛑 stop")
        RouteManager.shared.stopNavigation()
        (ctx as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
