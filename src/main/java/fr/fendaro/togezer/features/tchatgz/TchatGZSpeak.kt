/*
 * Requests speech audio for a message's text and plays it; null text is sent as empty, and a null
 * URL stops quietly.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context

import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

suspend fun speakMessage(context: Context, msg: TchatGZMessage, ttsPlayer: VoicePlayer) {
    val url = requestTTS(context, msg.text ?: "", msg.isTGZAI) ?: return
    ttsPlayer.play(url) {}
}
