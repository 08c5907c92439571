/*
 * Turns Firebase Cloud Messaging pushes into Android notifications and saves refreshed device
 * tokens on the signed-in user's Firestore document. onMessageReceived reads the payload fields
 * and asks PushNotificationManager which screen the tap should open. It then passes everything to
 * showNotification. showNotification picks one of six channels from the type, registers the
 * channels, and builds the tap intent. Depending on type and fields, it adds a chat bubble, a
 * reply action and watch-only yes/no answers. Every action is broadcast to
 * NotificationReplyReceiver with the same notification id.
 */
package fr.fendaro.togezer.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import fr.fendaro.togezer.core.FeatureFlags
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.fendaro.togezer.MainActivity
import fr.fendaro.togezer.R
import fr.fendaro.togezer.bubble.BubbleChatActivity
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.data.potes.EntreesInbox
import fr.fendaro.togezer.data.potes.ReponsesInvitation

class TogezerFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Android keeps user settings per channel id, so renaming a CHANNEL_ constant creates a new
     * channel and orphans the old settings. The EXTRA_ keys are set as extras on the MainActivity
     * intent built in showNotification.
     */
    companion object {
        const val CHANNEL_EVENTS = "togezer_events"
        const val CHANNEL_TRIPS = "togezer_trips"
        const val CHANNEL_CHAT = "togezer_chat"
        const val CHANNEL_PULSES = "togezer_pulses"
        const val CHANNEL_CAGNOTTES = "togezer_cagnottes"
        const val CHANNEL_GENERAL = "togezer_general"
        const val EXTRA_OUVRIR_INVITATIONS = "ouvrirInvitations"
        const val EXTRA_OUVRIR_EVENEMENT = "ouvrirEvenement"
        const val EXTRA_OUVRIR_CONVERSATION = "ouvrirConversation"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters of the token are logged.
        Log.d("FCM", "🔔 Nouveau token FCM: ${token.take(20)}…")
        persistTokenToFirestore(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d("FCM", "🔔 Push reçu: ${message.data}")
        // Kill-switch : notifications push coupées, rien ne s'affiche.
        if (!FeatureFlags.isEnabled(this, FeatureFlags.Flag.PUSH_NOTIFICATIONS)) return

        // Title falls back from the notification block, to the data "title" entry, to "Togezer".
        // The body falls back the same way, ending at an empty string.
        val title = message.notification?.title ?: message.data["title"] ?: "Togezer"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        // A missing type becomes "general", which matches no named case and gets the general
        // channel and the bell emoji.
        val type = message.data["type"] ?: "general"
        val tripId = message.data["tripId"]
        val fromUID = message.data["fromUID"]
        val fromName = message.data["fromName"]
        val ouverture = PushNotificationManager.ouverture(
            type = type,
            contextType = message.data["contextType"],
            contextId = message.data["contextId"]
        )

        // Priorité : id de l'événement à ouvrir > champ "eventId" du payload
        val eventId = (ouverture as? OuvertureNotification.Evenement)?.id ?: message.data["eventId"]

        // The invitation token is the data "token" entry, and the invitation context reuses
        // contextType.
        showNotification(
            title = title,
            body = body,
            type = type,
            eventId = eventId,
            tripId = tripId,
            fromUID = fromUID,
            fromName = fromName,
            ouverture = ouverture,
            jetonInvitation = message.data["token"],
            contexteInvitation = message.data["contextType"]
        )
    }

    private fun showNotification(
        title: String,
        body: String,
        type: String,
        eventId: String?,
        tripId: String?,
        fromUID: String? = null,
        fromName: String? = null,
        ouverture: OuvertureNotification = OuvertureNotification.Aucune,
        jetonInvitation: String? = null,
        contexteInvitation: String? = null
    ) {
        // The channel mapping and the emoji mapping differ. For example, "rsvp" goes to the events
        // channel but gets the bell emoji, while "coloc" and "quickPoll" get their own emoji but
        // the general channel.
        val channelId = when (type) {
            "chat", "message" -> CHANNEL_CHAT
            "pulse" -> CHANNEL_PULSES
            "trip", "tripInvitation" -> CHANNEL_TRIPS
            "event", "eventInvitation", "rsvp", "invite_received", "invite_responses" -> CHANNEL_EVENTS
            "proximity" -> CHANNEL_PULSES
            "cagnotte" -> CHANNEL_CAGNOTTES
            else -> CHANNEL_GENERAL
        }

        // This runs before every notify so the chosen channel exists when the notification is
        // posted. Creating a channel with an existing id does not reset the importance the user
        // chose.
        createNotificationChannels()

        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses
            // an existing MainActivity instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            eventId?.let { putExtra("eventId", it) }
            tripId?.let { putExtra("tripId", it) }
            putExtra("notificationType", type)
            // At most one open target is added: the invitations flag or the event id, and Aucune
            // adds nothing.
            when (ouverture) {
                is OuvertureNotification.Invitation -> putExtra(EXTRA_OUVRIR_INVITATIONS, true)
                is OuvertureNotification.Evenement -> putExtra(EXTRA_OUVRIR_EVENEMENT, ouverture.id)
                OuvertureNotification.Aucune -> Unit
            }
            // Un message direct ouvre le tchat sur la conversation avec son expéditeur.
            if (type == "chat" || type == "message") fromUID?.takeIf { it.isNotBlank() }
                ?.let { putExtra(EXTRA_OUVRIR_CONVERSATION, MessageContext.Dm(it).uniqueKey) }
        }
        // A time-based request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras. This holds
        // unless two notifications arrive in the same millisecond.
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val emoji = when (type) {
            "chat", "message" -> "💬"
            "pulse" -> "⚡"
            "trip", "tripInvitation" -> "✈️"
            "event", "eventInvitation" -> "📅"
            "proximity" -> "📍"
            "cagnotte" -> "🎁"
            "coloc" -> "🏠"
            "quickPoll" -> "📊"
            "invite_received" -> "📨"
            "invite_responses" -> "📣"
            else -> "🔔"
        }

        // The emoji is prefixed only when emojiEtTitre finds none in the title. For example,
        // "Paul" with type "pulse" becomes "⚡ Paul".
        val displayTitle = if (EntreesInbox.emojiEtTitre(title).first != null) title else "$emoji $title"

        // PRIORITY_HIGH matters only below Android 8, where channels don't exist; from Android 8
        // the channel importance applies instead.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(displayTitle)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // ── Bubble (Android 11+) ────────────────────────
        if ((type == "chat" || type == "message") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If bubble setup fails, the error is logged and the plain notification is still
            // posted.
            try {
                val bubbleIntent = Intent(this, BubbleChatActivity::class.java).apply {
                    putExtra("conversationId", fromUID ?: "")
                    putExtra("contactName", fromName ?: title)
                    // The initial is empty when both the name and the title are empty.
                    val initial = (fromName ?: title).take(1).uppercase()
                    putExtra("contactInitial", initial)
                }
                // The request code hashes the sender, so each sender shares one bubble
                // PendingIntent. A null fromUID hashes the string "bubble_null".
                val bubblePendingIntent = PendingIntent.getActivity(
                    this,
                    "bubble_${fromUID}".hashCode(),
                    bubbleIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                val bubbleMetadata = NotificationCompat.BubbleMetadata.Builder(
                    bubblePendingIntent,
                    IconCompat.createWithResource(this, R.drawable.ic_launcher_foreground)
                )
                    .setDesiredHeight(600)
                    .setAutoExpandBubble(false)
                    .setSuppressNotification(false)
                    .build()
                builder.setBubbleMetadata(bubbleMetadata)
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
                // Without a sender, every bubble shares the shortcut id "chat_default".
                builder.setShortcutId("chat_${fromUID ?: "default"}")
            } catch (e: Exception) {
                Log.w("FCM", "Bubble setup failed: ${e.message}")
            }
        }

        // Action "Répondre" dès qu'un expéditeur est connu
        val notifId = System.currentTimeMillis().toInt()
        // Any type with a non-empty sender gets a reply action, not only chat messages.
        if (fromUID != null && fromUID.isNotEmpty()) {
            // The receiver reads the typed text under the "reply_text" key.
            val remoteInput = RemoteInput.Builder("reply_text")
                .setLabel("Ta réponse…")
                .build()

            val replyIntent = Intent(this, NotificationReplyReceiver::class.java).apply {
                putExtra("fromUID", fromUID)
                putExtra("fromName", fromName ?: "Un ami")
                // notifId is the id passed to notify below, so the receiver can target this exact
                // notification.
                putExtra("notifId", notifId)
                putExtra("channelId", channelId)
            }
            // FLAG_MUTABLE is required because the system writes the typed reply into this intent
            // when it fires.
            val replyPendingIntent = PendingIntent.getBroadcast(
                this,
                System.currentTimeMillis().toInt(),
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            val replyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_launcher_foreground,
                "Répondre",
                replyPendingIntent
            ).addRemoteInput(remoteInput).build()
            builder.addAction(replyAction)
        }

        // Actions oui/non d'une invitation à un événement, affichées sur la montre
        val watchActions = mutableListOf<NotificationCompat.Action>()
        // Yes/no answers are offered only when the invite has a non-blank token and its context is
        // an event according to ReponsesInvitation.
        if (type == "invite_received" && !jetonInvitation.isNullOrBlank() && ReponsesInvitation.estEvenement(contexteInvitation)) {
            listOf(
                "yes" to getString(R.string.montre_invitation_oui),
                "no" to getString(R.string.montre_invitation_non)
            ).forEach { (reponse, libelle) ->
                val repondreIntent = Intent(this, NotificationReplyReceiver::class.java).apply {
                    putExtra("rsvpAction", reponse)
                    putExtra("token", jetonInvitation)
                    putExtra("contextType", contexteInvitation)
                    putExtra("notifId", notifId)
                    putExtra("channelId", channelId)
                }
                // The request code hashes the answer and the token. This keeps the yes and no
                // intents distinct while reusing the same pair for a repeated invitation. The
                // intent is immutable because no input is added.
                val pendingRepondre = PendingIntent.getBroadcast(
                    this,
                    "invitation_${reponse}_$jetonInvitation".hashCode(),
                    repondreIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val action = NotificationCompat.Action.Builder(
                    R.drawable.ic_launcher_foreground,
                    libelle,
                    pendingRepondre
                ).build()
                watchActions.add(action)
            }
        }
        if (watchActions.isNotEmpty()) {
            // Actions added through WearableExtender are shown on a watch in place of the phone
            // actions, so they do not appear on the phone.
            builder.extend(
                NotificationCompat.WearableExtender().apply {
                    watchActions.forEach { addAction(it) }
                }
            )
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notifId, builder.build())
    }

    private fun createNotificationChannels() {
        // Events, trips and chat use high importance; pulses, cagnottes and general use default
        // importance.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channels = listOf(
            NotificationChannel(CHANNEL_EVENTS, "Événements", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Invitations, RSVP, rappels d'événements"
            },
            NotificationChannel(CHANNEL_TRIPS, "Virées", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Invitations et mises à jour de virées"
            },
            NotificationChannel(CHANNEL_CHAT, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Messages de chat"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Bubbles are allowed on the chat channel only, so only chat notifications can
                    // bubble.
                    setAllowBubbles(true)
                }
            },
            NotificationChannel(CHANNEL_PULSES, "Pulses", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Pulses et proximité"
            },
            NotificationChannel(CHANNEL_CAGNOTTES, "Cagnottes", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Contributions et mises à jour de cagnottes"
            },
            NotificationChannel(CHANNEL_GENERAL, "Général", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Notifications générales Togezer"
            }
        )
        channels.forEach { manager.createNotificationChannel(it) }
    }

    private fun persistTokenToFirestore(token: String) {
        // Without a signed-in user, the token is dropped and nothing is written.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Merging keeps the user's other fields and overwrites only the token, its timestamp and
        // the platform. Success and failure are only logged.
        FirebaseFirestore.getInstance()
            .collection("users").document(uid)
            .set(
                mapOf(
                    "fcmToken" to token,
                    "fcmTokenUpdatedAt" to Timestamp.now(),
                    "platform" to "android"
                ),
                SetOptions.merge()
            )
            .addOnSuccessListener { Log.d("FCM", "🟩 Token FCM stocké pour $uid") }
            .addOnFailureListener { e -> Log.e("FCM", "🟥 Erreur stockage token: ${e.message}") }
    }
}
