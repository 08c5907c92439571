/*
 * Holds an optional debug backend address, set once by configurer.
 */
package fr.fendaro.togezer.util

import android.content.Context

/**
 * Réglage de debug : l'adresse d'un backend de remplacement (celui de la machine de test),
 * lue au démarrage depuis la propriété système `togezer.backend`, sinon depuis les préférences
 * `togezer.debug` / `backend`. Sans réglage, [backend] reste null et l'app vise son backend normal.
 */
object EmulateurDebug {

    @Volatile var backend: String? = null

    fun configurer(context: Context) {
        // The system property wins; the saved preference is read only when the property is absent.
        backend = System.getProperty("togezer.backend")
            ?: context.getSharedPreferences("togezer.debug", Context.MODE_PRIVATE).getString("backend", null)
    }
}
