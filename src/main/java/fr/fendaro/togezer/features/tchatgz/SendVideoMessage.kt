/*
 * Uploads the video at the URI, getting back its URL and duration, and sends a human message with
 * that single video attachment to TchatGZStore, replying to the message in replyingTo if one is
 * set. A null upload result stops early, and exceptions are logged but not rethrown.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.MediaAttachment
import fr.fendaro.togezer.model.tchatgz.MessageAuthor
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

// 📹 Sends a video message. Uploads the video first, then writes
// the human message into TchatGZStore.
internal suspend fun sendVideoMessage(
    ctx: Context,
    uri: Uri,
    myUID: String,
    cible: MessageContext,
    replyingTo: MutableState<TchatGZMessage?>
) {
    try {
        val (url, duration) = uploadVideoAttachment(ctx, uri) ?: return

        val video = MediaAttachment.Video(
            url = url,
            thumbnailURL = "",
            duration = duration.toDouble()
        )

        val message = TchatGZMessage(
            author = MessageAuthor.Human(myUID),
            contextRef = cible,
            mediaAttachments = listOf(video),
            replyToMessageId = replyingTo.value?.id
        )

        TchatGZStore.send(message)
        // Clearing the reply target only after the send means a thrown failure leaves it in place.
        replyingTo.value = null
    } catch (e: Exception) {
        Log.e("TchatGZ", "🟥 video upload failed", e)
    }
}
