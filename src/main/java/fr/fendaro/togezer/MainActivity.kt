/*
 * Entry activity: it wraps its context in the chosen language, prepares per-launch state and asks
 * for notification permission. It then routes each incoming intent, both at creation and on every
 * new intent. Requests that can open at once go to OuverturesDemandees or to the invitation and
 * band stores. Screens that live inside the connected app are posted to lienDemande, which that
 * app collects and then clears.
 */
package fr.fendaro.togezer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import fr.fendaro.togezer.data.bandes.RejoindreBandeParLien
import fr.fendaro.togezer.data.events.BrouillonsAnciens
import fr.fendaro.togezer.data.invite.InvitationParLien
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.community.CommunityManager
import fr.fendaro.togezer.features.config.DeepLink
import fr.fendaro.togezer.features.config.DeepLinkRouter
import fr.fendaro.togezer.i18n.LanguePreference
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.push.PushNotificationManager
import fr.fendaro.togezer.push.TogezerFirebaseMessagingService
import fr.fendaro.togezer.ui.tooltip.TooltipState
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Shared by all activity instances. Being a StateFlow, it keeps only the latest link, so a
     * second request made before the first is consumed replaces it.
     */
    companion object {
        /** Lien ouvert dont l'écran vit dans l'app connectée (onglet, profil...), consommé par elle. */
        val lienDemande = MutableStateFlow<DeepLink?>(null)
    }

    override fun attachBaseContext(base: Context) {
        // Wrapping the context here, before any resource is read, makes the whole activity use the
        // language from LanguePreference.
        super.attachBaseContext(LanguePreference.enveloppe(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrouillonsAnciens.purgerUneFois(this)
        // Visites et infobulles dans la langue affichée (l'activité est recréée à chaque changement).
        TooltipState.isEN = LanguePreference.codeEffectif(this) == "en"
        // Les mots de la communauté (libellés des onglets) dans la langue affichée.
        CommunityManager.relireLangue(this)
        // The result callback is empty: the app carries on whether or not the permission is
        // granted.
        if (!PushNotificationManager.hasPermission(this)) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Requests are posted before the content is set; the state flows hold them until the
        // composition reads them.
        traiter(intent)
        setContent(content = ComposableSingletonsMainActivityKt.themedAppContent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest intent, which is then routed exactly
        // like the first one.
        setIntent(intent)
        traiter(intent)
    }

    /** Lien profond ou notification push : chaque demande part vers qui la traite. */
    private fun traiter(intent: Intent?) {
        if (intent == null) return
        // One intent can carry several requests, and each extra is checked on its own. The event
        // id falls back from the push extra to a plain eventId extra.
        if (intent.getBooleanExtra(TogezerFirebaseMessagingService.EXTRA_OUVRIR_INVITATIONS, false)) {
            OuverturesDemandees.ouvrirInvitations()
        }
        (intent.getStringExtra(TogezerFirebaseMessagingService.EXTRA_OUVRIR_EVENEMENT) ?: intent.getStringExtra("eventId"))
            ?.let { OuverturesDemandees.ouvrirEvenement(it) }
        intent.getStringExtra(TogezerFirebaseMessagingService.EXTRA_OUVRIR_CONVERSATION)
            ?.let { OuverturesDemandees.ouvrirConversation(MessageContext.depuisCle(it)) }
        // Notification d'un voyage (ou de sa cagnotte) : le voyage ; d'un pulse : le fil des pulses.
        val voyage = intent.getStringExtra("tripId")
        // A tripId takes priority over a pulse or proximity notification type; for example, an
        // intent carrying both opens the trip.
        when {
            voyage != null -> lienDemande.value = DeepLink.Trip(voyage)
            intent.getStringExtra("notificationType") in listOf("pulse", "proximity") -> lienDemande.value = DeepLink.Pulse("")
        }
        // Intents with no recognised link stop here, after the extras above have already been
        // acted on.
        val lien = DeepLinkRouter.parse(intent) ?: return
        DeepLinkRouter.log(lien)
        // Join, referral and band links are stored for later processing, event and invitation
        // links open directly, and Unknown is dropped. Every other link goes to lienDemande for
        // the connected app.
        when (lien) {
            is DeepLink.JoinInvite -> InvitationParLien.retenir(this, lien.token, InvitationParLien.Source.LIEN)
            is DeepLink.JoinReferral -> InvitationParLien.retenirParrainage(this, lien.code)
            is DeepLink.BandeLien -> RejoindreBandeParLien.retenir(this, lien.code)
            is DeepLink.Event -> OuverturesDemandees.ouvrirEvenement(lien.id)
            is DeepLink.PublicEvent -> OuverturesDemandees.ouvrirEvenement(lien.eventId)
            is DeepLink.Invitations -> OuverturesDemandees.ouvrirInvitations()
            is DeepLink.Unknown -> Unit
            else -> lienDemande.value = lien
        }
    }
}
