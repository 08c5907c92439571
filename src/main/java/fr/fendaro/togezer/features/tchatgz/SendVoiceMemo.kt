/*
 * Uploads a recorded voice session, then sends a message with it as a voice attachment and clears
 * the reply target.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.MediaAttachment
import fr.fendaro.togezer.model.tchatgz.MessageAuthor
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

suspend fun sendVoiceMemo(
    session: VoiceSession,
    myUID: String,
    cible: MessageContext,
    replyingTo: MutableState<TchatGZMessage?>
) {
    // A null upload result ends the call here, sending nothing and keeping the reply target.
    val s = uploadVoiceMemo(session) ?: return
    val attach = MediaAttachment.Voice(
        url = s,
        duration = session.duration,
        waveform = session.waveform
    )
    TchatGZStore.send(
        TchatGZMessage(
            author = MessageAuthor.Human(myUID),
            contextRef = cible,
            mediaAttachments = listOf(attach),
            replyToMessageId = replyingTo.value?.id
        )
    )
    // Cleared only after send returns, so if send throws, the reply target stays set.
    replyingTo.value = null
}
