package fr.fendaro.togezer.features.config

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Observe Firestore en continu via SnapshotListener
 */
class FeatureFlagsService(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE)
    /**
     * Before any snapshot arrives, flags absent from the cache fall back to their defaultValue.
     */
    private var flags: Map<String, Boolean> = emptyMap()
    private var loaded = false

    init {
        // Chargement initial depuis le cache local
        flags = prefs.all.mapNotNull { (k, v) ->
            if (v is Boolean) k to v else null
        }.toMap()

        // Écoute Firestore en continu
        val db = FirebaseFirestore.getInstance()
        // The listener is never removed, so it runs for the life of the process.
        db.collection("config").document("featureFlags")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot == null || !snapshot.exists()) return@addSnapshotListener
                this.flags = (snapshot.data ?: emptyMap())
                    .mapNotNull { (k, v) ->
                        if (v is Boolean) k to v else null
                    }
                    .toMap()
                // loaded is set here but never read in this class.
                this.loaded = true

                // Cache local pour la prochaine ouverture
                val edit = prefs.edit()
                // Keys that disappear from the document are not removed from prefs, so they
                // reappear from the cache on the next launch.
                this.flags.forEach { (k, v) -> edit.putBoolean(k, v) }
                edit.apply()
            }
    }

    /**
     * Retourne true si la feature est activée
     */
    fun isEnabled(flag: FeatureFlag): Boolean = flags[flag.key] ?: flag.defaultValue
}
