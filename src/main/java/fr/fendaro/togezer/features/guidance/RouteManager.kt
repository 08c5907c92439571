/*
 * Keeps one process-wide navigation session and exposes it as read-only StateFlows backed by
 * private mutable flows that only this class writes. startNavigation fills in the route, mode,
 * destination, step index 0 and an ETA. advanceStep and setCurrentStepIndex move the step index
 * within the route's bounds and then call recomputeLiveETA. stopNavigation returns the state to
 * empty. The computed getters read the selected route and step index at the moment they are
 * called, so they do not emit updates on their own.
 */
package fr.fendaro.togezer.features.guidance

import android.content.Context
import android.util.Log
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton - state reactif via StateFlow.
 */
class RouteManager private constructor() {

    companion object {
        private const val TAG = "RouteManager"
        @Volatile
        private var INSTANCE: RouteManager? = null

        val shared: RouteManager get() {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RouteManager().also { INSTANCE = it }
            }
        }
    }

    // ---------------- State reactif ----------------

    private val _routes = MutableStateFlow<List<RouteResult>>(emptyList())
    val routes: StateFlow<List<RouteResult>> = _routes.asStateFlow()

    private val _selectedRoute = MutableStateFlow<RouteResult?>(null)
    val selectedRoute: StateFlow<RouteResult?> = _selectedRoute.asStateFlow()

    private val _isCalculating = MutableStateFlow(false)
    val isCalculating: StateFlow<Boolean> = _isCalculating.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _activeMode = MutableStateFlow(TransportMode.Automobile)
    val activeMode: StateFlow<TransportMode> = _activeMode.asStateFlow()

    private val _activeDestinationName = MutableStateFlow<String?>(null)
    val activeDestinationName: StateFlow<String?> = _activeDestinationName.asStateFlow()

    /**
     * This is an index into selectedRoute.steps. Every setter keeps it between 0 and steps.size -
     * 1, and it is 0 when there are no steps.
     */
    private val _currentStepIndex = MutableStateFlow(0)
    val currentStepIndex: StateFlow<Int> = _currentStepIndex.asStateFlow()

    private val _liveETA = MutableStateFlow<Date?>(null)
    val liveETA: StateFlow<Date?> = _liveETA.asStateFlow()

    private val _lastRecalcAt = MutableStateFlow<Date?>(null)
    val lastRecalcAt: StateFlow<Date?> = _lastRecalcAt.asStateFlow()

    private val _navigationState = MutableStateFlow(NavigationState())
    val navigationState: StateFlow<NavigationState> = _navigationState.asStateFlow()

    // ---------------- Computed ----------------

    val currentStep: RouteStep?
        get() {
            // Returns null when no route is selected or when the route has no steps.
            val r = _selectedRoute.value ?: return null
            val i = _currentStepIndex.value
            return r.steps.getOrNull(i)
        }

    val remainingDistanceMeters: Double
        get() {
            val r = _selectedRoute.value ?: return 0.0
            val from = _currentStepIndex.value
            // Adds up the current step and every later step. For example, steps of 500, 300 and
            // 200 m at index 1 leave 500 m.
            return r.steps.drop(from).sumOf { it.distance }
        }

    val remainingDistanceText: String
        get() {
            val m = remainingDistanceMeters
            // Uses the default locale, so the decimal separator can vary. For example, 2,340 m
            // shows as 2.3 km, and 999 m stays in metres.
            return if (m < 1000) "%.0f m".format(m) else "%.1f km".format(m / 1000.0)
        }

    // ---------------- Mutations ----------------

    /**
     * Calcul des itineraires, pas encore implemente : journalise un
     * avertissement et remet isCalculating a false.
     */
    suspend fun calculateRoutes(
        context: Context,
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        modes: List<TransportMode> = TransportMode.values().toList()
    ) {
        Log.w(TAG, "⚠️ calculateRoutes non implemente - Etape C viendra brancher Google Directions API")
        _isCalculating.value = false
    }

    /**
     * Demarre la navigation sur une route choisie.
     */
    fun startNavigation(
        destLat: Double,
        destLng: Double,
        destinationName: String,
        mode: TransportMode,
        route: RouteResult
    ) {
        Log.d(TAG, "🚀 startNavigation → $destinationName ($mode) ${route.totalDistance} ${route.totalTime}")
        _activeMode.value = mode
        _activeDestinationName.value = destinationName
        _selectedRoute.value = route
        // The candidate list shrinks to just the chosen route.
        _routes.value = listOf(route)
        _currentStepIndex.value = 0
        _lastRecalcAt.value = Date()
        // Multiplying by 1000L keeps the millisecond offset in Long arithmetic.
        _liveETA.value = Date(System.currentTimeMillis() + route.totalTimeSeconds * 1000L)
        _navigationState.value = NavigationState(
            isNavigating = true,
            destinationLatitude = destLat,
            destinationLongitude = destLng,
            destinationName = destinationName,
            startedAt = System.currentTimeMillis()
        )
        // A successful start clears any earlier error.
        _error.value = null
    }

    /**
     * Leaves activeMode, error and isCalculating at their last values.
     */
    fun stopNavigation() {
        Log.d(TAG, "🛑 stopNavigation")
        _routes.value = emptyList()
        _selectedRoute.value = null
        _activeDestinationName.value = null
        _currentStepIndex.value = 0
        _liveETA.value = null
        _lastRecalcAt.value = null
        _navigationState.value = NavigationState()
    }

    fun advanceStep() {
        val r = _selectedRoute.value ?: return
        // Caps the index at the last step, and coerceAtLeast(0) keeps the cap at 0 for a route
        // with no steps. At the last step nextIdx equals the current index, so nothing changes and
        // the ETA is not recomputed.
        val nextIdx = (_currentStepIndex.value + 1).coerceAtMost((r.steps.size - 1).coerceAtLeast(0))
        if (nextIdx != _currentStepIndex.value) {
            _currentStepIndex.value = nextIdx
            val next = r.steps.getOrNull(nextIdx)
            Log.d(TAG, "➡️ advanceStep → index=$nextIdx (${next?.instructions})")
            recomputeLiveETA()
        }
    }

    fun setCurrentStepIndex(index: Int) {
        val r = _selectedRoute.value ?: return
        // coerceIn throws if max is below min, which is why the upper bound is floored at 0. For
        // example, index 9 on a 4-step route becomes 3.
        val clamped = index.coerceIn(0, (r.steps.size - 1).coerceAtLeast(0))
        if (clamped != _currentStepIndex.value) {
            _currentStepIndex.value = clamped
            recomputeLiveETA()
        }
    }

    /**
     * Resets the step index to 0 but leaves the routes list and navigationState as they are.
     */
    fun setSelectedRoute(route: RouteResult) {
        _selectedRoute.value = route
        _activeMode.value = route.mode
        _currentStepIndex.value = 0
        recomputeLiveETA()
    }

    fun setActiveMode(mode: TransportMode) {
        _activeMode.value = mode
    }

    fun setError(message: String?) {
        _error.value = message
        // Passing null clears the error without logging anything.
        if (message != null) Log.w(TAG, "🟥 error : $message")
    }

    private fun recomputeLiveETA() {
        val r = _selectedRoute.value ?: return
        // Estimates the ETA from the share of steps left, not the distance left. For example, 10
        // steps at index 4 with 1,200 s in total leave 6/10 of the time, so 720 s. With no steps,
        // the floor of 1 gives a fraction of 1, which means the full total time.
        val totalSteps = r.steps.size.coerceAtLeast(1)
        val fractionRemaining = (totalSteps - _currentStepIndex.value).toDouble() / totalSteps
        val remainingSeconds = (r.totalTimeSeconds * fractionRemaining).toInt()
        _liveETA.value = Date(System.currentTimeMillis() + remainingSeconds * 1000L)
        _lastRecalcAt.value = Date()
    }
}
