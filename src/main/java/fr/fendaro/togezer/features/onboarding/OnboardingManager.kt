/*
 * Keeps onboarding progress in memory as a set of step ids and a dismissed flag, both loaded from
 * the "togezer" preferences at construction. complete and dismiss change memory first and then
 * write to preferences with apply. progress, nextStep and isComplete are recomputed from that set
 * on every read.
 */
package fr.fendaro.togezer.features.onboarding

import android.content.Context
import android.content.SharedPreferences

/**
 * État de progression de l'onboarding, persisté dans les SharedPreferences.
 *
 * Les étapes peuvent être cochées une à une via [complete] ou à partir de
 * l'état de l'app via [syncWithApp]. L'étape "account" est toujours cochée.
 */
class OnboardingManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("togezer", Context.MODE_PRIVATE)

    val steps: List<OnboardingStep> = listOf(
        OnboardingStep("account", "\u2705", "Compte créé", "Bienvenue sur Togezer !", 0),
        OnboardingStep("band", "\uD83D\uDC65", "Créer ta première bande", "Regroupe tes amis en bandes", 30),
        OnboardingStep("invite", "\uD83D\uDCE8", "Inviter un ami", "Envoie une invitation depuis une bande", 50),
        OnboardingStep("event", "\uD83C\uDF89", "Créer ton premier événement", "Organise un plan avec tes potes", 50),
        OnboardingStep("poll", "\uD83D\uDDF3\uFE0F", "Lancer un sondage rapide", "Demande l'avis de ta bande en un tap", 20)
    )

    var completedIds: MutableSet<String> =
        (prefs.getStringSet("togezer.onboarding.completed", emptySet()) ?: emptySet()).toMutableSet()
        private set

    var isDismissed: Boolean = prefs.getBoolean("togezer.onboarding.dismissed", false)
        private set

    init {
        // Added only in memory: "account" is stored only when a later complete call saves the
        // whole set.
        completedIds.add("account")
    }

    fun isComplete(): Boolean = completedIds.size >= steps.size
    /**
     * With account and band done, progress is 2 / 5 = 0.4.
     */
    val progress: Float get() = completedIds.size.toFloat() / steps.size
    /**
     * Follows list order, so with account and event done the next step is band.
     */
    val nextStep: OnboardingStep? get() = steps.firstOrNull { it.id !in completedIds }

    fun complete(id: String) {
        // A repeated id returns early, so nothing is written.
        if (id in completedIds) return
        completedIds.add(id)
        prefs.edit().putStringSet("togezer.onboarding.completed", completedIds.toSet()).apply()
    }

    fun dismiss() {
        isDismissed = true
        prefs.edit().putBoolean("togezer.onboarding.dismissed", true).apply()
    }

    fun syncWithApp(hasBand: Boolean, hasEvent: Boolean, hasInvite: Boolean, hasPoll: Boolean) {
        if (hasBand) complete("band")
        if (hasEvent) complete("event")
        if (hasInvite) complete("invite")
        if (hasPoll) complete("poll")
    }
}
