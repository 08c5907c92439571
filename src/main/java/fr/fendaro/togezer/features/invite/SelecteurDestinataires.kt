package fr.fendaro.togezer.features.invite

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.Demandes
import fr.fendaro.togezer.features.trouvable.DemandeTelephoneDialog
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.SurfaceDark

// Selecteur des destinataires d'une invitation.
@Composable
fun SelecteurDestinataires(
    contexte: ContexteInvitation,
    titre: String,
    onDismiss: () -> Unit,
    sousTitre: String? = null,
    selectionInitiale: List<Destinataire> = emptyList(),
    onValider: ((List<Destinataire>) -> Unit)? = null,
    onTermine: (List<ResultatInvitation>) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model is recreated only when contexte changes; a later change to selectionInitiale or
    // scope does not rebuild it.
    val modele = remember(contexte) { SelecteurDestinatairesModele(contexte, selectionInitiale, context, scope) }
    // Identifiants des contacts masques.
    val contactsMasques by ContactsMasques.identifiants.collectAsState()

    // Saisie directe d'un destinataire en cours.
    var saisieDirecte by remember { mutableStateOf<SelecteurDestinatairesModele.SaisieDirecte?>(null) }
    // When non-null, this recipient's detail dialog is shown; its buttons reset it through the
    // callback.
    var destinataireSelectionne by remember { mutableStateOf<Destinataire?>(null) }
    // Dialogue ouvert depuis le contenu de l'ecran.
    var dialogueVisible by remember { mutableStateOf(false) }
    // Utilisateur connecte ?
    val connecte = remember { FirebaseAuth.getInstance().currentUser != null }

    // Full-width dialog: the platform default width is turned off so the content sets its own
    // size.
    if (dialogueVisible) {
        Dialog(
            onDismissRequest = { dialogueVisible = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            contenuDialogue { dialogueVisible = false }
        }
    }

    // Resultat de la permission du carnet, null tant qu'il est inconnu.
    var accesAccorde by remember { mutableStateOf<Boolean?>(null) }
    // Nombre de chargements declenches : chaque increment relance le chargement du modele.
    var chargements by remember { mutableIntStateOf(0) }
    // Verifie l'acces au carnet a chaque appel.
    val aCarnet = remember(context) { { aCarnetAcces(context) } }

    // The launcher must be registered during composition, before the first LaunchedEffect can call
    // launch.
    val lanceurPermissions = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { accordee ->
        accesAccorde = accordee
        // Loading is also triggered on refusal; the model then receives false.
        chargements++
    }
    // Runs once per entry into composition. The hidden contacts are loaded before the permission
    // check, so they are ready whatever the outcome.
    LaunchedEffect(Unit) {
        ContactsMasques.charger(context)
        // If the address book is already readable, loading starts at once with no permission
        // request.
        if (aCarnet()) {
            accesAccorde = true
            chargements++
        } else {
            // The result arrives in the launcher callback, which records the answer and triggers
            // loading even when it is refused.
            lanceurPermissions.launch(Manifest.permission.READ_CONTACTS)
        }
    }
    // Runs only after chargements changes and accesAccorde is known; the first load has
    // chargements == 1, so the second argument is true only on a reload (permission result after
    // the initial load, or retry).
    LaunchedEffect(chargements) {
        // While the permission result is still unknown nothing is loaded; the permission callback
        // sets accesAccorde before incrementing, so the effect that follows sees the value.
        val accord = accesAccorde ?: return@LaunchedEffect
        modele.charger(accord, chargements > 1)
    }

    // Demande du numero de telephone d'un destinataire.
    val demandeTelephone = modele.demandeTelephonePour
    // A blank name switches to the message without a name rather than inserting an empty name.
    if (demandeTelephone != null) {
        val msgTel = if (demandeTelephone.isNotBlank())
            stringResource(R.string.demande_tel_invitation, demandeTelephone)
        else stringResource(R.string.demande_tel_invitation_sans_nom)
        DemandeTelephoneDialog(
            msgTel,
            Demandes.Cle.INVITATION_SMS,
            { envoyerSmsDemande(modele) }
        )
    }

    // Fenetre de saisie directe d'un destinataire.
    saisieDirecte?.let { saisie ->
        val texteSaisie = remember(saisie) { mutableStateOf("") }
        // The typed text is reset to empty each time a new entry request opens the dialog.
        AlertDialog(
            onDismissRequest = { saisieDirecte = null },
            title = { Text(stringResource(R.string.selecteur_saisir_destinataire), color = Color.White) },
            text = { champSaisie(saisie, texteSaisie) },
            confirmButton = { boutonsSaisie(modele, saisie, texteSaisie) { saisieDirecte = it } },
            dismissButton = { boutonAnnulerSaisie { saisieDirecte = it } },
            containerColor = SurfaceDark
        )
    }

    // Detail d'un destinataire selectionne.
    destinataireSelectionne?.let { dest ->
        AlertDialog(
            onDismissRequest = { destinataireSelectionne = null },
            title = { Text(stringResource(R.string.selecteur_detail_titre), color = Color.White) },
            text = { texteDestinataire(dest) },
            confirmButton = { boutonsDestinataire(modele, dest) { destinataireSelectionne = it } },
            dismissButton = { boutonAnnulerDestinataire { destinataireSelectionne = it } },
            containerColor = SurfaceDark
        )
    }

    // The screen's retry path increments the same counter, so it reloads with the current
    // permission answer.
    Scaffold(
        modifier = Modifier.testTag("SelecteurDestinataires.screen.main"),
        topBar = { barreSuperieure(titre, onTermine, modele, onDismiss) },
        bottomBar = { barreInferieure(modele, onValider) },
        containerColor = BackgroundDark
    ) { padding ->
        contenuEcran(
            padding = padding, sousTitre = sousTitre,
            modele = modele, contacts = contactsMasques, contexte = contexte,
            context = context, connecte = connecte, dialogueVisible = dialogueVisible,
            onTermine = onTermine, onDismiss = onDismiss,
            onDialogueVisible = { dialogueVisible = it },
            onDestinataireSelectionne = { destinataireSelectionne = it },
            onSaisieDirecte = { saisieDirecte = it },
            onRequestRetry = { chargements++ }
        )
    }
}
