package fr.fendaro.togezer.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.potes.InvitationsRecues
import fr.fendaro.togezer.data.potes.IssueInvitation
import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.MessageAuthor
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reçoit les réponses tapées dans l'action inline
 * de la notification de message (RemoteInput), ainsi que les
 * réponses aux invitations (extra "rsvpAction").
 *
 * Extrait le texte, l'envoie dans la conversation directe avec
 * l'expéditeur, puis annule la notification en cas de succès
 * ou la remplace par un message d'échec.
 */
class NotificationReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Invitation answers are detected before RemoteInput is read, since they carry no typed
        // text.
        if (intent.hasExtra("rsvpAction")) {
            repondreInvitation(context, intent)
            return
        }
        val resultats = RemoteInput.getResultsFromIntent(intent) ?: return
        val texteReponse = resultats.getCharSequence("reply_text")?.toString()?.trim()
        // The reply is trimmed, so a whitespace-only reply is ignored like an empty one.
        if (texteReponse.isNullOrEmpty()) return

        // Without the sender's UID there is no inbox to write into, so the reply is dropped.
        val fromUID  = intent.getStringExtra("fromUID") ?: return
        val fromName = intent.getStringExtra("fromName") ?: "Un ami"
        val notifId  = intent.getIntExtra("notifId", -1)
        val channelId = intent.getStringExtra("channelId")

        // Only the first 30 characters of the reply are logged.
        Log.d("NotifReply", "📨 Réponse inline à $fromName: ${texteReponse.take(30)}…")

        // Envoie le message de réponse vers l'expéditeur du message original
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val succes = try {
                // Without a signed-in user the send fails and the failure notice is shown.
                val uid  = FirebaseAuth.getInstance().currentUser?.uid
                    ?: throw IllegalStateException("aucun utilisateur connecte")
                // La réponse part dans la conversation directe avec l'expéditeur, celle que lisent le
                // tchat et la bulle.
                val envoye = TchatGZStore.send(
                    TchatGZMessage(text = texteReponse, author = MessageAuthor.Human(uid), contextRef = MessageContext.Dm(fromUID))
                )
                if (!envoye) throw IllegalStateException("message non envoye")
                Log.d("NotifReply", "🟩 Réponse envoyée à $fromName ($fromUID)")
                true
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not turned into a failed reply with its
                // failure notification.
                throw e
            } catch (e: Exception) {
                Log.e("NotifReply", "🟥 Erreur envoi réponse: ${e.message}")
                false
            }

            // Notification de retour sur le thread principal : succès ou erreur
            withContext(Dispatchers.Main) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // -1 means the intent carried no notifId, so there is nothing to cancel or
                // replace.
                if (notifId == -1) return@withContext
                if (succes) {
                    // Annuler la notification inline (la réponse a été envoyée)
                    nm.cancel(notifId)
                } else if (channelId != null) {
                    // Signaler l'échec
                    val notifExplication = NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle(context.getString(R.string.reponse_non_envoyee_titre))
                        .setContentText(context.getString(R.string.reponse_non_envoyee_texte, fromName))
                        .setAutoCancel(true)
                        .build()
                    // Reusing the same id replaces the original notification instead of adding a
                    // second one.
                    nm.notify(notifId, notifExplication)
                }
            }
        }.invokeOnCompletion { pending?.finish() }
    }
    /**
     * Répondre à une invitation à partir de son propre jeton.
     *
     *   - Appelle TogezerApi en arrière-plan (accept ou decline) et
     *     déduit l'issue du code HTTP et de la réponse.
     *   - goAsync() garde le receiver en vie le temps de l'appel.
     *   - Une notification de retour annonce le résultat obtenu.
     */
    private fun repondreInvitation(context: Context, intent: Intent) {
        val token = intent.getStringExtra("token")
        // Any value other than "yes", including an empty one, is handled as a decline.
        val oui   = intent.getStringExtra("rsvpAction") == "yes"
        val notifId = intent.getIntExtra("notifId", -1)
        val channelId = intent.getStringExtra("channelId")

        if (token.isNullOrBlank()) {
            Log.e("NotifReply", "🟥 invitation : pas de jeton")
            return
        }

        // goAsync() keeps the broadcast alive past onReceive, so finish() must run exactly once.
        // The finally below guarantees it even when the API call throws or the coroutine is
        // cancelled.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val payload = JSONObject().put("token", token)
                // The rsvp field is only sent on accept. Decline goes to its own endpoint with the
                // token alone.
                if (oui) payload.put("rsvp", "yes")
                val resultat = if (oui)
                    TogezerApi.post("/api/invite/accept", payload)
                else
                    TogezerApi.post("/api/invite/decline", payload)

                val json = resultat.getOrNull()
                val err  = resultat.exceptionOrNull()
                val code = when {
                    // Any successful result is treated as HTTP 200, whatever the real status was.
                    // A failure that is not an ApiException becomes -1.
                    json != null -> 200
                    err is ApiException -> err.code
                    else -> IssueInvitation.CODE_RESEAU
                }

                // Détermine l'issue à partir du code HTTP et de la réponse
                val contexteInvitation = json?.optJSONObject("context")
                val issue = IssueInvitation.decider(
                    accepter = oui,
                    code = code,
                    already = json?.optBoolean("already", false) ?: false,
                    contexteOk = contexteInvitation?.takeIf { it.has("ok") && !it.isNull("ok") }?.optBoolean("ok")
                )
                // A blank name counts as no name.
                val nomPote = contexteInvitation?.optString("name")?.takeIf { it.isNotBlank() }
                val texte = InvitationsRecues.texteIssue(context, issue, nomPote, code)
                Log.d("NotifReply", "🟦 invitation depuis la montre : HTTP $code → $issue")

                if (notifId != -1 && channelId != null) {
                    withContext(Dispatchers.Main) {
                        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                            as NotificationManager
                        nm.notify(
                            notifId,
                            NotificationCompat.Builder(context, channelId)
                                .setSmallIcon(R.drawable.ic_launcher_foreground)
                                .setContentTitle(texte)
                                .setAutoCancel(true)
                                .build()
                        )
                    }
                }
            } finally {
                pending.finish()
            }
        }
    }
}
