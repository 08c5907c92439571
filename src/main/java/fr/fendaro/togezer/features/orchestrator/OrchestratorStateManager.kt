/*
 * Tracks, for each event, the user's last orchestrator mode and activation choice, and persists
 * them as JSON in private SharedPreferences. It also offers pure helpers that pick active,
 * startable or preferred events at a given date from a supplied list. The single instance loads
 * stored states when built. Each setter copies the map, replaces one entry, publishes it through
 * statesByEvent and then rewrites the whole JSON. toggle flips one event's mode and mirrors the
 * result into currentMode, which is shared across events.
 */
package fr.fendaro.togezer.features.orchestrator

import android.content.Context
import androidx.core.content.edit
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OrchestratorStateManager private constructor(context: Context) {

    /**
     * Only toggle and resetAllStates change this; setMode on its own leaves it untouched.
     */
    private val _currentMode = MutableStateFlow(TogezerMode.Planificateur)
    val currentMode: StateFlow<TogezerMode> = _currentMode.asStateFlow()

    /**
     * Uses applicationContext, so the singleton does not keep an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _statesByEvent = MutableStateFlow<Map<String, UserOrchestratorState>>(emptyMap())
    val statesByEvent: StateFlow<Map<String, UserOrchestratorState>> = _statesByEvent.asStateFlow()

    init {
        // Runs after prefs and _statesByEvent are initialised, since Kotlin runs initialisers in
        // declaration order, so the loaded map is not overwritten.
        loadStatesFromPrefs()
    }

    // --- Events logic ---

    fun activeEventsAt(date: Date, events: List<TogezerEventLite>): List<TogezerEventLite> =
        events.filter {
            // Both bounds are inclusive: a date equal to resolvedOrchestratorEnd still counts as
            // active.
            !it.isCancelled && it.isOrchestrating &&
            date >= it.resolvedOrchestratorStart &&
            date <= it.resolvedOrchestratorEnd
        }

    fun startableEventsAt(date: Date, events: List<TogezerEventLite>, currentUID: String?): List<TogezerEventLite> {
        // A null or blank UID yields no startable events at all.
        if (currentUID.isNullOrBlank()) return emptyList()
        return events.filter {
            // Only the end bound is checked, so an event whose window has not opened yet is still
            // startable; results are ordered earliest event date first.
            it.organizerFirebaseUID == currentUID &&
            it.isConfirmed &&
            !it.isCancelled &&
            !it.isOrchestrating &&
            date <= it.resolvedOrchestratorEnd
        }.sortedBy { it.date }
    }

    fun modeFor(eventId: String): TogezerMode =
        _statesByEvent.value[eventId]?.lastMode ?: TogezerMode.Planificateur

    fun activationChoice(eventId: String): ActivationChoice =
        _statesByEvent.value[eventId]?.activationChoice ?: ActivationChoice.Pending

    /**
     * True only when two or more events are active at the same date.
     */
    fun hasSuperposition(date: Date, events: List<TogezerEventLite>): Boolean =
        activeEventsAt(date, events).size > 1

    fun preferredActiveEvent(date: Date, events: List<TogezerEventLite>, currentUID: String?): TogezerEventLite? {
        val actifs = activeEventsAt(date, events)
        if (actifs.isEmpty()) return null
        if (!currentUID.isNullOrBlank()) {
            // The user's own active event wins, taking the first in list order; otherwise the most
            // recently created active event is returned.
            actifs.firstOrNull { it.organizerFirebaseUID == currentUID }?.let { return it }
        }
        return actifs.maxByOrNull { it.createdAt }
    }

    // --- State updates & persistence ---

    fun setMode(mode: TogezerMode, forEventId: String) {
        // Assigning a fresh map is what makes statesByEvent emit; mutating the current map in
        // place would leave the value equal and emit nothing.
        val statesMap = _statesByEvent.value.toMutableMap()
        val state = statesMap[forEventId]?.copy(lastMode = mode)
            ?: UserOrchestratorState(forEventId, lastMode = mode)
        statesMap[forEventId] = state
        _statesByEvent.value = statesMap
        saveStatesToPrefs()
    }

    fun setActivationChoice(choice: ActivationChoice, forEventId: String) {
        val statesMap = _statesByEvent.value.toMutableMap()
        val state = statesMap[forEventId]?.copy(activationChoice = choice)
            ?: UserOrchestratorState(forEventId, activationChoice = choice)
        statesMap[forEventId] = state
        _statesByEvent.value = statesMap
        saveStatesToPrefs()
    }

    fun toggle(forEventId: String) {
        val currentMode = modeFor(forEventId)
        // An event with no stored state reads as Planificateur, so its first toggle stores
        // Orchestrateur.
        val newMode = if (currentMode == TogezerMode.Planificateur) TogezerMode.Orchestrateur else TogezerMode.Planificateur
        setMode(newMode, forEventId)
        _currentMode.value = newMode
    }

    // JSON serialization in SharedPreferences via kotlinx Json
    private fun loadStatesFromPrefs() {
        val json = prefs.getString(KEY_STATES, null) ?: return
        try {
            // Corrupt or incompatible JSON is logged and replaced by an empty map; the stored
            // string remains until the next save overwrites it.
            val map = Json.decodeFromString<Map<String, UserOrchestratorState>>(json)
            _statesByEvent.value = map
        } catch (ex: Exception) {
            println("🟥 [OrchestratorStateManager] loadStatesFromPrefs decode failed: ${ex.message}")
            _statesByEvent.value = emptyMap()
        }
    }

    private fun saveStatesToPrefs() {
        try {
            val json = Json.encodeToString(_statesByEvent.value)
            // With its default arguments, edit applies the change asynchronously.
            prefs.edit { putString(KEY_STATES, json) }
        } catch (ex: Exception) {
            println("🟥 [OrchestratorStateManager] saveStatesToPrefs encode failed: ${ex.message}")
        }
    }

    fun resetAllStates() {
        _statesByEvent.value = emptyMap()
        _currentMode.value = TogezerMode.Planificateur
        // With the key removed, the next load finds nothing and starts empty.
        prefs.edit { remove(KEY_STATES) }
    }

    companion object {
        private const val PREFS_NAME = "togezer.orchestrator.states"
        private const val KEY_STATES = "togezer.orchestrator.states.v1"

        @Volatile
        private var cachedInstance: OrchestratorStateManager? = null

        /** Retourne l’instance singleton du manager */
        fun getInstance(context: Context): OrchestratorStateManager {
            // Double-checked locking on a volatile field. Only the first caller's context is used,
            // and later arguments are ignored.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: OrchestratorStateManager(context).also { cachedInstance = it }
            }
        }
    }
}
