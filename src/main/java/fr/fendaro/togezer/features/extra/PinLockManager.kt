/*
 * Keeps a lock PIN and an on/off flag in the app's private shared preferences, reading them fresh
 * on every call. setPin and removePin change both keys in one edit, so the flag follows whether a
 * PIN is stored.
 */
package fr.fendaro.togezer.features.extra

import android.content.Context

object PinLockManager {
    private const val PREFS = "togezer"
    private const val PIN_KEY = "togezer.pin.code"
    private const val PIN_ENABLED_KEY = "togezer.pin.enabled"

    fun isPinSet(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PIN_KEY, null) != null
    }

    fun isPinEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(PIN_ENABLED_KEY, false)
    }

    /**
     * apply() writes to disk in the background, but later reads in this process see the new values
     * at once.
     */
    fun setPin(context: Context, pin: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PIN_KEY, pin)
            .putBoolean(PIN_ENABLED_KEY, true)
            .apply()
    }

    fun removePin(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(PIN_KEY)
            .putBoolean(PIN_ENABLED_KEY, false)
            .apply()
    }

    /**
     * Returns false whenever no PIN is stored, even for an empty input; otherwise it needs an
     * exact string match.
     */
    fun verifyPin(context: Context, input: String): Boolean {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PIN_KEY, null)
        return stored != null && stored == input
    }
}
