package fr.fendaro.togezer.features.extra

// ── UploadProgressTracker — track les uploads en cours ───────────────
// Pas de persistance — l'état vit en mémoire uniquement.
object UploadProgressTracker {
    // Map clé → progression
    private val _progress = mutableMapOf<String, Float>()

    fun setProgress(key: String, value: Float) { _progress[key] = value }
    /**
     * An unknown or cleared key reads as 0, so absent and zero look identical.
     */
    fun getProgress(key: String): Float = _progress[key] ?: 0f
    fun clear(key: String) { _progress.remove(key) }
}
