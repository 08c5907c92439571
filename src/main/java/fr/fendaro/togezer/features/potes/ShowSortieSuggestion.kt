package fr.fendaro.togezer.features.potes

import android.content.Context
import android.widget.Toast

import fr.fendaro.togezer.features.ai.TGZxIAService

/** Call TGZxIAService.suggestPlan("sortie entre amis") and Toast result if present. */
suspend fun showSortieSuggestion(context: Context) {
    // A null suggestion shows nothing; the text is cut to its first 100 characters.
    TGZxIAService.suggestPlan("sortie entre amis")?.let { suggestion ->
        Toast.makeText(context, suggestion.take(100), Toast.LENGTH_LONG).show()
    }
}
