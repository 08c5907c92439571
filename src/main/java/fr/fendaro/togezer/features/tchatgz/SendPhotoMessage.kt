/*
 * Decodes the image behind a content URI, uploads it, then sends a human-authored message with
 * that one photo to TchatGZStore, replying to whatever replyingTo holds. replyingTo is cleared
 * only once the send returns, so an aborted or failed send keeps the reply target.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.MediaAttachment
import fr.fendaro.togezer.model.tchatgz.MessageAuthor
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

// 📷 Uploads the picked photo, then writes a human message carrying it into TchatGZStore.
internal suspend fun sendPhotoMessage(
    ctx: Context,
    uri: Uri,
    myUID: String,
    cible: MessageContext,
    replyingTo: MutableState<TchatGZMessage?>
) {
    try {
        val stream = ctx.contentResolver.openInputStream(uri)
        val bitmap = BitmapFactory.decodeStream(stream)
        stream?.close()
        // A stream that can't be decoded yields a null bitmap, so nothing is uploaded or sent.
        if (bitmap == null) return

        // A null URL from the upload also aborts without sending.
        val url = uploadPhotoAttachment(bitmap) ?: return

        val photo = MediaAttachment.Photo(
            url = url,
            width = bitmap.width,
            height = bitmap.height
        )

        val message = TchatGZMessage(
            author = MessageAuthor.Human(myUID),
            contextRef = cible,
            mediaAttachments = listOf(photo),
            replyToMessageId = replyingTo.value?.id
        )

        TchatGZStore.send(message)

        replyingTo.value = null
    } catch (e: Exception) {
        Log.e("TchatGZ", "🟥 photo upload failed", e)
    }
}
