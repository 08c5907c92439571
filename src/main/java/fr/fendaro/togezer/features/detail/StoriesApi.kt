/*
 * Exposes the event's AI tools as plain calls that return a ReponseOutil. Each wrapper gives a
 * request* function a fresh loading flag and a string state, then reads that state once the call
 * returns. The message is whatever the call wrote into the state by then, and it stays empty if
 * the call wrote nothing. The loading flag is never read here. splitStory works differently: it
 * collects a JSON story through a callback and flattens it into text.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.mutableStateOf
import fr.fendaro.togezer.features.splitstory.generateStory
import org.json.JSONObject

/** Ce qu'un outil IA de l'événement renvoie à afficher. */
data class ReponseOutil(val message: String)

/** Les outils IA de l'événement (AndroidEventAIFeatures) sur les appels request* et leurs routes. */
object StoriesApi {
    suspend fun startAiMontage(eventId: String): ReponseOutil {
        val result = mutableStateOf("")
        requestAiMontage(mutableStateOf(false), eventId, result)
        return ReponseOutil(result.value)
    }

    suspend fun generatePoster(eventId: String, eventTitle: String): ReponseOutil {
        val result = mutableStateOf("")
        requestAiPoster(mutableStateOf(false), eventId, eventTitle, result)
        return ReponseOutil(result.value)
    }

    suspend fun generatePlaylist(eventTitle: String, eventId: String): ReponseOutil {
        val tracks = mutableStateOf("")
        requestAiPlaylistEvent(mutableStateOf(false), eventTitle, eventId, tracks)
        return ReponseOutil(tracks.value)
    }

    /** Le récit multi-voix, assemblé comme dans le Split Story de l'événement : titre puis chapitres. */
    suspend fun splitStory(eventId: String): ReponseOutil {
        var story: JSONObject? = null
        generateStory({}, eventId, { story = it }, {})
        // If the callback delivered no story by the time generateStory returns, the result is an
        // empty message.
        val s = story ?: return ReponseOutil("")
        val chapters = s.optJSONArray("chapters")
        val texte = StringBuilder(s.optString("title"))
        // Each chapter adds a blank line, its title, a newline and its narrative. For example,
        // title "Soirée" with one chapter "Acte 1" gives "Soirée\n\nActe 1\n" followed by the
        // narrative. With no chapters array, only the title is returned.
        if (chapters != null) for (i in 0 until chapters.length()) {
            val ch = chapters.getJSONObject(i)
            texte.append("\n\n").append(ch.optString("title")).append("\n").append(ch.optString("narrative"))
        }
        return ReponseOutil(texte.toString())
    }

    fun menuScan(imageBase64: String, allergies: List<String>): ReponseOutil {
        val result = mutableStateOf("")
        requestMenuScan(mutableStateOf(false), result)
        return ReponseOutil(result.value)
    }

    fun generateMovie(): ReponseOutil {
        val result = mutableStateOf("")
        requestSouvenirFilm(mutableStateOf(false), result)
        return ReponseOutil(result.value)
    }
}

/** Le DJ Mode de l'événement : la file de morceaux proposée pour la soirée. */
object VoicePriorityApi {
    suspend fun startDjMode(eventId: String): ReponseOutil {
        // The queue that requestDjMode leaves in this state becomes the message, and it is empty
        // if the call set nothing.
        val queue = mutableStateOf("")
        requestDjMode(mutableStateOf(false), eventId, queue)
        return ReponseOutil(queue.value)
    }
}
