/*
 * Records one-time onboarding milestones in the private "togezer" preferences and exposes a
 * message and confetti flag for a milestone's first firing only. Each trigger delegates to fire,
 * which checks and then sets that milestone's boolean key, and dismiss clears the exposed state.
 * The jalon extension wraps trigger calls, shows any resulting message as a long Toast, then
 * dismisses.
 */
package fr.fendaro.togezer.features.extra

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

// ════════════════════════════════════════════════════════════════════════════
// MILESTONES D'ONBOARDING — points de départ
// ════════════════════════════════════════════════════════════════════════════

class MilestoneManager(context: Context) {
    /**
     * Set only by fire when a milestone is new and cleared by dismiss; it stays null when the key
     * was already stored.
     */
    var pendingMessage: String? = null
        private set
    var showConfetti: Boolean = false
        private set
    private val prefs: SharedPreferences = context.getSharedPreferences("togezer", Context.MODE_PRIVATE)

    /**
     * Each trigger has its own preference key, so milestones are tracked independently, and a
     * repeat call does nothing, even from another instance, because the flag is persisted.
     */
    fun triggerFirstEvent()  = fire("milestone.firstEvent",  "🎉 Premier événement créé !", "+50 points")
    fun triggerFirstBand()   = fire("milestone.firstBand",   "👥 Première bande créée !", "+30 points")
    fun triggerFirstPoll()   = fire("milestone.firstPoll",   "🗳️ Premier sondage lancé !", "+20 points")
    fun triggerFirstPulse()  = fire("milestone.firstPulse",  "⚡ Premier Pulse envoyé !", "+30 points")
    fun triggerFirstCDC()    = fire("milestone.firstCDC",    "❤️ Premier coup de cœur !", "+30 points")
    fun triggerAmbassador()  = fire("milestone.ambassador",  "🏆 Badge Ambassadeur débloqué !", "+1000 points")

    fun dismiss() {
        pendingMessage = null
        showConfetti = false
    }

    /** Déclenche la milestone une seule fois : mémorise la clé et expose le message. */
    private fun fire(key: String, message: String, bonus: String) {
        // Keys default to false, so a never-set milestone fires. apply writes to disk in the
        // background but updates the in-memory preferences at once, so an immediate repeat call
        // still returns here.
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        pendingMessage = message
        showConfetti = true
    }
}

/**
 * Fires one milestone where its action succeeds and shows its message the first time only
 * (`Context.jalon { triggerFirstEvent() }`).
 */
fun Context.jalon(declencher: MilestoneManager.() -> Unit) = MilestoneManager(this).run {
    // A fresh manager is built for each call, so the Toast reflects only this lambda; if it fires
    // several new milestones, only the last message remains in pendingMessage.
    declencher()
    pendingMessage?.let { Toast.makeText(this@jalon, it, Toast.LENGTH_LONG).show() }
    dismiss()
}
