/*
 * Logs selector errors at error level under one shared tag, with the stack trace attached.
 */
package fr.fendaro.togezer.features.invite

import android.util.Log

/** Journal des erreurs du sélecteur, sous le même tag que le reste du sélecteur. */
internal object TogezerLog {
    fun erreur(evenement: String, e: Throwable, detail: String) {
        Log.e("Selecteur", "🟥 $evenement ($detail) : ${e.message}", e)
    }
}
