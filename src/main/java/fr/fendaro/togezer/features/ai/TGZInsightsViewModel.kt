/*
 * Holds one nullable insight per engine (spark, chronicle, ghost, rewind) as state flows that a UI
 * can observe, plus a loading flag. loadAll starts one child coroutine per engine under a parent
 * in viewModelScope. Each child publishes its base insight, and all engines except spark then
 * replace it with an enriched version when one is returned. The parent clears the loading flag
 * after every child has finished. Dismissal and the top-insight queries share one fixed priority:
 * spark, chronicle, ghost, rewind.
 */
package fr.fendaro.togezer.features.ai

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * ViewModel hub pour les 4 moteurs d'insight.
 * Expose les insights via StateFlow.
 */
class TGZInsightsViewModel : ViewModel() {

    /**
     * Each engine has a private mutable flow behind a read-only public view, so only this class
     * writes insights.
     */
    private val _sparkInsight = MutableStateFlow<TGZInsight?>(null)
    val sparkInsight: StateFlow<TGZInsight?> = _sparkInsight

    private val _chronicleInsight = MutableStateFlow<TGZInsight?>(null)
    val chronicleInsight: StateFlow<TGZInsight?> = _chronicleInsight

    private val _ghostInsight = MutableStateFlow<TGZInsight?>(null)
    val ghostInsight: StateFlow<TGZInsight?> = _ghostInsight

    private val _rewindInsight = MutableStateFlow<TGZInsight?>(null)
    val rewindInsight: StateFlow<TGZInsight?> = _rewindInsight

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // ═══════════════════════════════════════════════════════════════
    // CHARGEMENT DE TOUS LES ENGINES
    // ═══════════════════════════════════════════════════════════════

    /**
     * Lance tous les engines en parallèle.
     * Chaque engine émet son insight dès qu'il est prêt (pas d'attente globale).
     */
    fun loadAll(userLat: Double? = null, userLon: Double? = null) {
        viewModelScope.launch {
            // The flag is raised before any engine starts. It stays up until the join below
            // completes.
            _isLoading.value = true

            // Rewind
            launch {
                val insight = TGZEngines.generateRewind()
                if (insight != null) {
                    // The base insight is published before enrichment so observers can show it at
                    // once. The enriched value later overwrites it in the same flow.
                    _rewindInsight.value = insight
                    // Enrichissement
                    val enriched = TGZEngines.enrichRewind(insight)
                    // A null enrichment keeps the base insight in place rather than clearing it.
                    if (enriched != null) _rewindInsight.value = enriched
                    Log.d("TGZ", "📅 Rewind loaded" + if (enriched != null) " + enriched" else "")
                }
            }

            // Spark
            launch {
                // Spark is the only engine given the user coordinates, which may be null. It has
                // no enrichment step.
                val insight = TGZEngines.evaluateSpark(userLat, userLon)
                if (insight != null) {
                    _sparkInsight.value = insight
                    Log.d("TGZ", "⚡ Spark loaded")
                }
            }

            // Chronicle
            launch {
                val insight = TGZEngines.generateChronicle()
                if (insight != null) {
                    _chronicleInsight.value = insight
                    val enriched = TGZEngines.enrichChronicle(insight)
                    if (enriched != null) _chronicleInsight.value = enriched
                    Log.d("TGZ", "📸 Chronicle loaded" + if (enriched != null) " + enriched" else "")
                }
            }

            // Ghost
            launch {
                val insight = TGZEngines.detectGhost()
                if (insight != null) {
                    _ghostInsight.value = insight
                    val enriched = TGZEngines.enrichGhost(insight)
                    if (enriched != null) _ghostInsight.value = enriched
                    Log.d("TGZ", "👻 Ghost loaded" + if (enriched != null) " + enriched" else "")
                }
            }

            // Attend la fin de tous les engines avant de couper le chargement
            coroutineContext.job.children.toList().forEach { it.join() }
            // This line is reached only after every child launched above has been joined, so it
            // waits for enrichment calls too. An engine that returns null leaves its flow at its
            // previous value.
            _isLoading.value = false
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // DISMISS
    // ═══════════════════════════════════════════════════════════════

    fun dismissSpark() { _sparkInsight.value = null }
    /**
     * Each dismiss clears only its own flow. A later loadAll can fill it again.
     */
    fun dismissChronicle() { _chronicleInsight.value = null }
    fun dismissGhost() { _ghostInsight.value = null }
    fun dismissRewind() { _rewindInsight.value = null }

    /**
     * Only the highest-priority non-null insight is cleared. For example, with chronicle and
     * rewind set, chronicle is cleared, and getTopInsight then returns rewind. When every flow is
     * null, nothing happens.
     */
    fun dismissTop() {
        when {
            _sparkInsight.value != null -> dismissSpark()
            _chronicleInsight.value != null -> dismissChronicle()
            _ghostInsight.value != null -> dismissGhost()
            _rewindInsight.value != null -> dismissRewind()
        }
    }

    /**
     * Donne l'insight prioritaire (le premier non-null par priorité).
     */
    fun getTopInsight(): TGZInsight? {
        // The elvis chain follows the same priority as dismissTop, so dismissTop always removes
        // what this returns.
        return _sparkInsight.value
            ?: _chronicleInsight.value
            ?: _ghostInsight.value
            ?: _rewindInsight.value
    }

    /**
     * InsightType prioritaire actuel.
     */
    fun getTopInsightType(): InsightType? {
        // Same order as getTopInsight, so the type matches the returned insight. It is null when
        // all four flows are empty.
        return when {
            _sparkInsight.value != null -> InsightType.SPARK
            _chronicleInsight.value != null -> InsightType.CHRONICLE
            _ghostInsight.value != null -> InsightType.GHOST
            _rewindInsight.value != null -> InsightType.REWIND
            else -> null
        }
    }
}
