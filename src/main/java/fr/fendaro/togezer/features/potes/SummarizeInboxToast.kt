/*
 * Turns inbox items into title/body maps, asks the AI service for a summary and shows its first
 * 100 characters in a Toast; a null result shows nothing.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import android.widget.Toast

import fr.fendaro.togezer.features.ai.TGZxIAService

/** Call TGZxIAService.summarizeInbox + Toast summary if present. Fallback silent. */
suspend fun summarizeInboxToast(displayInbox: List<InboxUI>, context: Context) {
    val messages = displayInbox.map { mapOf("title" to it.title, "body" to it.subtitle) }
    TGZxIAService.summarizeInbox(messages)?.let { result ->
        Toast.makeText(context, result.summary.take(100), Toast.LENGTH_LONG).show()
    }
}
