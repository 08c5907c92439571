/*
 * Shows a full-screen Compose picker for choosing who receives an invitation, backed by one
 * SelecteurDestinatairesModele that holds the query, the sections, the selection, the phase and
 * the send results. SelecteurDestinataires asks for READ_CONTACTS once, then starts every model
 * load by bumping a counter; the permission callback, the retry actions and the restore-hidden
 * button all bump it. While the phase is not Resultats, the body shows the search bar, optional
 * band chips and the Togezer, maybe and to-invite sections, and the bottom bar hands the selection
 * to onValider or lets the model send. In Resultats it shows the outcome for each recipient, and
 * local state drives the entry, detail, phone and findable dialogs.
 */
package fr.fendaro.togezer.features.invite

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.Demandes
import fr.fendaro.togezer.features.trouvable.DemandeTelephoneDialog
import fr.fendaro.togezer.features.trouvable.SeRendreTrouvableSection
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.components.Macaron
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPhoneTheme
import fr.fendaro.togezer.ui.theme.Warning
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.launch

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
    // The scope lasts as long as this composable stays in composition and is given to the model,
    // so any coroutine launched in it is cancelled when the picker leaves composition.
    val scope = rememberCoroutineScope()
    // The model is created once for each contexte value. selectionInitiale, context and scope are
    // read only at creation, so changing them while contexte stays equal does not rebuild the
    // model or reapply the initial selection.
    val modele = remember(contexte) { SelecteurDestinatairesModele(contexte, selectionInitiale, context, scope) }
    // Identifiants des contacts masques.
    val contactsMasques by ContactsMasques.identifiants.collectAsState()

    // Saisie directe d'un destinataire en cours.
    var saisieDirecte by remember { mutableStateOf<SelecteurDestinatairesModele.SaisieDirecte?>(null) }
    // Recipient whose detail and removal dialog is open. A row's Retirer menu sets it, and both
    // dialog buttons and an outside dismiss set it back to null.
    var destinataireSelectionne by remember { mutableStateOf<Destinataire?>(null) }
    // Dialogue ouvert depuis le contenu de l'ecran.
    var dialogueVisible by remember { mutableStateOf(false) }
    // Utilisateur connecte ?
    val connecte = remember { FirebaseAuth.getInstance().currentUser != null }

    // usePlatformDefaultWidth = false drops the platform's width limit, so contenuDialogue can
    // fill the screen. Both its close button and an outside dismiss only reset dialogueVisible,
    // which removes the dialog on the next composition.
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

    // Only READ_CONTACTS is requested. The callback stores the answer before bumping chargements,
    // so the effect keyed on the counter reads the new accesAccorde and not the null it starts
    // with.
    val lanceurPermissions = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { accordee ->
        accesAccorde = accordee
        chargements++
    }
    // Runs once when the picker enters composition. Hidden contacts are loaded first. If the
    // permission is already held, loading starts at once; otherwise the system prompt is shown and
    // loading waits for its callback.
    LaunchedEffect(Unit) {
        ContactsMasques.charger(context)
        if (aCarnet()) {
            accesAccorde = true
            chargements++
        } else {
            lanceurPermissions.launch(Manifest.permission.READ_CONTACTS)
        }
    }
    // At first composition chargements is 0 and accesAccorde is null, so this returns without
    // loading. The second argument tells the model whether this is a reload. The first load brings
    // the counter to 1, and 1 > 1 is false. A later retry or restore brings it to 2 or more, which
    // gives true. A refused permission still loads, with accord = false.
    LaunchedEffect(chargements) {
        val accord = accesAccorde ?: return@LaunchedEffect
        modele.charger(accord, chargements > 1)
    }

    // Demande du numero de telephone d'un destinataire.
    val demandeTelephone = modele.demandeTelephonePour
    // The phone-request dialog shows only while the model holds a non-null value. A blank value
    // such as "" or "  " picks the message without a name; any other value is formatted into the
    // message.
    if (demandeTelephone != null) {
        val msgTel = if (demandeTelephone.isNotBlank())
            stringResource(R.string.demande_tel_invitation, demandeTelephone)
        else stringResource(R.string.demande_tel_invitation_sans_nom)
        // Its callback goes through envoyerSmsDemande, which only clears demandeTelephonePour. The
        // dialog then leaves on the next composition.
        DemandeTelephoneDialog(
            msgTel,
            Demandes.Cle.INVITATION_SMS,
            { envoyerSmsDemande(modele) }
        )
    }

    // Fenetre de saisie directe d'un destinataire.
    saisieDirecte?.let { saisie ->
        val texteSaisie = remember(saisie) { mutableStateOf("") }
        // texteSaisie is keyed on the entry object, so opening the dialog for a different entry
        // starts with an empty name. Every way out sets saisieDirecte back to null: dismiss,
        // Ajouter and Fermer.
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

    // The top bar's close button and the results view's Fermer both go through fermer, which hands
    // modele.resultats to onTermine before calling onDismiss. onRequestRetry bumps the same
    // counter as the permission callback, so the empty-state retry and the restore-hidden button
    // both reload the model.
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

// Callback that ignores the results it receives.
private fun ignorerResultats(resultats: List<*>) {
}

/**
 * Writes false into the given state holder, so every composable reading it recomposes with the
 * flag off.
 */
private fun hideTrouvable(trouveTrouvable: MutableState<Boolean>) {
    trouveTrouvable.value = false
}

/**
 * Content of the findable dialog: a row with a close button on top, and SeRendreTrouvableSection
 * in a column below it.
 */
@Composable
private fun contenuDialogue(onFermer: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(BackgroundDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The button only calls onFermer, so closing this content depends on the caller
            // hiding it.
            TextButton(
                onClick = onFermer,
                modifier = Modifier.testTag("SelecteurDestinataires.btn.fermerTrouvable")
            ) { Text("Fermer") }
        }
        // The inner column takes the remaining height and scrolls vertically when the section is
        // taller than the screen. Its scroll position is remembered for as long as the dialog
        // stays in composition.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SeRendreTrouvableSection()
        }
    }
}

private fun aCarnetAcces(context: Context): Boolean {
    // The permission is checked on every call, never cached, so a grant made later in the system
    // settings is seen by the next call. Any result other than PERMISSION_GRANTED counts as no
    // access.
    return context.checkSelfPermission(
        Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED
}

// Stores the new flag value and bumps the counter so dependents recompute.
private fun enregistrerResultat(
    flag: MutableState<Boolean?>,
    compteur: MutableIntState,
    valeur: Boolean,
) {
    // The flag is written before the counter so that an effect keyed on the counter reads the
    // fresh flag. For example, with the counter going from 1 to 2 and valeur false, the effect
    // relaunches and sees false.
    flag.value = valeur
    compteur.intValue = compteur.intValue + 1
}

internal fun fermer(
    modele: SelecteurDestinatairesModele,
    onDigestibleAjoute: (List<ResultatInvitation>) -> Unit,
    onFermer: () -> Unit,
) {
    // The current results go to the callback first, then the screen closes. When nothing was sent,
    // the model's list is handed over as it is, possibly empty. Both the top bar and the results
    // view close through here, so the caller gets the results on either way out.
    onDigestibleAjoute(modele.resultats)
    onFermer()
}

private fun envoyerSmsDemande(modele: SelecteurDestinatairesModele) {
    // Clearing this value removes the phone-request dialog, because SelecteurDestinataires shows
    // it only while the value is non-null.
    modele.demandeTelephonePour = null
}

private fun effacerSaisieDirecte(state: MutableState<SelecteurDestinatairesModele.SaisieDirecte?>) {
    // Setting null closes the direct-entry dialog, which is shown only while this state holds an
    // entry.
    state.value = null
}

// Pieces of the invite selector: the direct-entry column with its name field, the add, close and
// removal buttons, the removal confirmation text and the selector's title bar.

@Composable
private fun champSaisie(
    directe: SelecteurDestinatairesModele.SaisieDirecte,
    nomSaisieEtat: MutableState<String>,
) {
    // The entered address or number is shown as read-only text above a single-line name field. The
    // typed name lives in the caller's state so that the Ajouter button can read it.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(directe.valeur, color = OnSurfaceMuted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = nomSaisieEtat.value,
            onValueChange = { nomSaisieEtat.value = it },
            placeholder = { Text("Nom du destinataire") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("SelecteurDestinataires.tf.nomSaisie"),
        )
    }
}

@Composable
private fun boutonsSaisie(
    modele: SelecteurDestinatairesModele,
    directe: SelecteurDestinatairesModele.SaisieDirecte,
    nomSaisieEtat: MutableState<String>,
    saisieDirecteEtat: (SelecteurDestinatairesModele.SaisieDirecte?) -> Unit,
) {
    // The entry and the name are handed to the model exactly as typed, without trimming, and the
    // dialog then closes through the callback.
    TextButton(
        onClick = {
            modele.ajouterSaisie(directe, nomSaisieEtat.value)
            saisieDirecteEtat(null)
        },
        modifier = Modifier.testTag("SelecteurDestinataires.btn.ajouterSaisie"),
    ) { Text("Ajouter") }
}

@Composable
private fun boutonAnnulerSaisie(saisieDirecteEtat: (SelecteurDestinatairesModele.SaisieDirecte?) -> Unit) {
    // Closes the entry dialog without adding anything to the model.
    TextButton(onClick = { saisieDirecteEtat(null) }) { Text("Fermer") }
}

@Composable
private fun boutonsDestinataire(
    modele: SelecteurDestinatairesModele,
    destinataire: Destinataire,
    destinataireARetirerEtat: (Destinataire?) -> Unit,
) {
    // The recipient is removed through the model first, then the selection is cleared so the
    // detail dialog disappears.
    TextButton(
        onClick = {
            modele.retirerDeLaListe(destinataire)
            destinataireARetirerEtat(null)
        },
        modifier = Modifier.testTag("SelecteurDestinataires.btn.confirmerRetrait"),
    ) {
        Text(stringResource(R.string.selecteur_retirer_confirmer_bouton), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun boutonAnnulerDestinataire(destinataireARetirerEtat: (Destinataire?) -> Unit) {
    // Closes the detail dialog and leaves the recipient where it is.
    TextButton(onClick = { destinataireARetirerEtat(null) }) {
        Text(stringResource(R.string.selecteur_retirer_annuler_bouton))
    }
}

@Composable
private fun texteDestinataire(destinataire: Destinataire) {
    // The recipient's name is formatted into the confirmation text, so the user sees who would be
    // removed.
    Text(
        stringResource(R.string.selecteur_retirer_confirmer_texte, destinataire.nom),
        color = OnSurfaceMuted,
    )
}

@Composable
private fun barreSuperieure(
    titre: String,
    action: (List<ResultatInvitation>) -> Unit,
    modele: SelecteurDestinatairesModele,
    onValider: () -> Unit,
) {
    // The title is kept to one line and cut with an ellipsis. The close button sits in the
    // navigation slot. action receives the results; onValider is the dismiss callback that
    // SelecteurDestinataires passes in.
    TopAppBar(
        title = {
            Text(
                titre,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = { ActionsBarreTitre(action, modele, onValider) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = BackgroundDark,
            titleContentColor = OnBackground,
        ),
    )
}

@Composable
private fun ActionsBarreTitre(
    onFermer: (List<ResultatInvitation>) -> Unit,
    modele: SelecteurDestinatairesModele,
    onAnnuler: () -> Unit
) {
    // The click lambda is remembered on all three inputs, so a new callback or a new model
    // produces a new handler instead of one that still calls the old ones.
    val fermerClick = remember(onFermer, modele, onAnnuler) {
        { fermer(modele, onFermer, onAnnuler) }
    }
    IconButton(
        onClick = fermerClick,
        modifier = Modifier.testTag("SelecteurDestinataires.btn.fermer"),
    ) { IconeFermer() }
}

@Composable
private fun IconeFermer() = ComposableSingletonsSelecteurDestinataires.closeIcon()

@Composable
private fun barreInferieure(
    modele: SelecteurDestinatairesModele,
    onEnvoi: ((List<Destinataire>) -> Unit)?,
) {
    // La barre d'envoi ne s'affiche pas sur la phase Résultats
    if (modele.phase != SelecteurDestinatairesModele.Phase.Resultats) {
        // Hidden in the Resultats phase, because the results view has its own Fermer and retry
        // buttons.
        BarreEnvoi(modele, onEnvoi)
    }
}

@Composable
private fun contenuEcran(
    padding: PaddingValues,
    sousTitre: String?,
    modele: SelecteurDestinatairesModele,
    contacts: Set<String>,
    contexte: ContexteInvitation,
    context: Context,
    connecte: Boolean,
    dialogueVisible: Boolean,
    onTermine: (List<ResultatInvitation>) -> Unit,
    onDismiss: () -> Unit,
    onDialogueVisible: (Boolean) -> Unit,
    onDestinataireSelectionne: (Destinataire?) -> Unit,
    onSaisieDirecte: (SelecteurDestinatairesModele.SaisieDirecte?) -> Unit,
    onRequestRetry: () -> Unit,
) {
    // The padding from the Scaffold keeps the content clear of the top and bottom bars. The
    // model's phase decides whether the results view or the selection list is shown.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(BackgroundDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // In Resultats the whole list is replaced. The close callback is remembered on its three
        // inputs, the same way as the top bar's close.
        if (modele.phase == SelecteurDestinatairesModele.Phase.Resultats) {
            // Vue résultats
            val fermerCallback = remember(onTermine, modele, onDismiss) {
                { fermer(modele, onTermine, onDismiss) }
            }
            ResultatsVue(modele, fermerCallback)
        } else {
            // Vue sélection classique
            BarreRecherche(modele)
            // The optional subtitle sits between the search bar and the list, and is left out when
            // it is null.
            if (sousTitre != null) {
                Text(
                    text = sousTitre,
                    color = OnSurfaceMuted,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp)
                        .padding(top = 8.dp),
                )
            }
            // Band chips appear only for an event invitation with a signed-in user. RangeeBandes
            // also draws nothing until the user's bands have loaded.
            if (contexte is ContexteInvitation.Evenement && connecte) {
                RangeeBandes(modele)
            }
            // The lambda is remembered only on modele, context, contexte and contacts.
            // connecte and the callbacks are captured too,
            // so a change to one of these alone does not rebuild the list content until a key
            // changes.
            val lazyListContent: LazyListScope.() -> Unit = remember(
                modele, context, contexte, contacts
            ) {
                {
                    // En-tête section Togezer (avec action seulement si trouvable).
                    item(key = "entete.togezer") {
                            // The findable link text is built only when the user is signed in.
                            // With a null action, EnteteSection draws no link.
                            val titre = stringResource(R.string.selecteur_togezer_titre)
                            val detail = stringResource(R.string.selecteur_togezer_detail)
                            val sousMentionManquant = stringResource(R.string.selecteur_togezer_manque)
                            val action = if (connecte)
                                stringResource(R.string.selecteur_togezer_es_tu_trouvable) else null
                            // This remember has no key, so the first onDialogueVisible captured is
                            // kept for as long as this header item stays in composition.
                            val actionCallback = remember {
                                { definirTrouvable(onDialogueVisible, true) }
                            }
                            // The count badge shows the current size of the Togezer section and is
                            // hidden at zero.
                            EnteteSection(
                                icone = Icons.Default.Verified,
                                couleur = TogezerMint,
                                titre = titre,
                                detail = detail,
                                nombre = modele.sectionTogezer.size,
                                note = sousMentionManquant,
                                lienNote = action,
                                onLienNote = actionCallback,
                            )
                        }

                        // Item keys in each section carry their own prefix ("t.", "i." and the
                        // header keys), so the same recipient id in two sections never gives a
                        // duplicate key, which LazyColumn rejects. onReglages opens this app's
                        // details page in the system settings, built from the package name.
                        sectionTogezer(
                            modele = modele,
                            onRetirer = { c ->
                                selectionnerDestinataire(onDestinataireSelectionne, c)
                            },
                            onReessayer = onRequestRetry,
                            onReglages = {
                                // Ouvre la fiche de l'application dans les réglages système
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null),
                                )
                                context.startActivity(intent)
                            },
                        )

                        // Section Peut-être.
                        if (modele.sectionPeutEtre.isNotEmpty()) {
                            // The maybe header and its rows are added only when the model has
                            // maybe entries.
                            item(key = "entete.peutEtre") {
                                EntetePeutEtre(
                                    modele = modele,
                                )
                            }
                            sectionPeutEtre(
                                modele = modele,
                                onRetirer = { c ->
                                    selectionnerPeutEtre(onDestinataireSelectionne, c)
                                },
                            )
                        }

                        // Section À un togezer près.
                        item(key = "entete.inviter") {
                            // The to-invite header is always added, even when its section is
                            // empty, so the empty-state line under it has a title.
                            EnteteAInviter(
                                invitation = contexte,
                                modele = modele,
                            )
                        }
                        // Tapping the direct-entry row opens the entry dialog through
                        // onSaisieDirecte. A row's Retirer menu opens the detail dialog.
                        sectionAInviter(
                            modele = modele,
                            onRetirer = { c ->
                                selectionnerAInviter(onDestinataireSelectionne, c)
                            },
                            onSaisie = { s ->
                                saisieAInviter(onSaisieDirecte, s)
                            },
                        )

                    if (contacts.isNotEmpty()) {
                        // The restore row appears only when at least one contact is hidden.
                        // contacts is the collected set of hidden ids.
                        item(key = "masques") { ItemMasques(context, contacts, onRequestRetry) }
                    }
                }
            }
            // The content lambda built above is passed as is, so the list items are rebuilt only
            // when one of its remember keys changes.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = lazyListContent,
            )
        }
    }
}

// The Togezer header's link opens the being-findable dialog.
private fun definirTrouvable(onVisible: (Boolean) -> Unit, visible: Boolean) = onVisible(visible)

// A tapped row (its menu's "Retirer") opens the recipient's dialog.
private fun selectionnerDestinataire(onSelection: (Destinataire?) -> Unit, d: Destinataire) = onSelection(d)

/**
 * Passes the tapped maybe row's recipient to the same selection callback, which opens the detail
 * dialog.
 */
private fun selectionnerPeutEtre(onSelection: (Destinataire?) -> Unit, d: Destinataire) = onSelection(d)

/**
 * Passes the tapped to-invite row's recipient to the same selection callback, which opens the
 * detail dialog.
 */
private fun selectionnerAInviter(onSelection: (Destinataire?) -> Unit, d: Destinataire) = onSelection(d)

// The direct-entry row opens the entry dialog.
private fun saisieAInviter(
    onSaisie: (SelecteurDestinatairesModele.SaisieDirecte?) -> Unit,
    s: SelecteurDestinatairesModele.SaisieDirecte,
) = onSaisie(s)

// ─── Composants ───────────────────────────────────────────────────────────────

@Composable
private fun EntetePeutEtre(modele: SelecteurDestinatairesModele) {
    // Adds 10 dp above the header to separate it from the Togezer section. The count comes from
    // peutEtreNombre, not from the size of sectionPeutEtre.
    Spacer(modifier = Modifier.height(10.dp))
    EnteteSection(
        icone = Icons.Default.QuestionMark,
        couleur = TogezerCyan,
        titre = stringResource(R.string.peut_etre_titre),
        detail = stringResource(R.string.peut_etre_texte),
        nombre = modele.peutEtreNombre,
    )
}

@Composable
private fun LazyItemScope.EnteteAInviter(
    invitation: ContexteInvitation,
    modele: SelecteurDestinatairesModele,
) {
    Spacer(modifier = Modifier.height(10.dp))
    // The detail text depends on the kind of invitation. The when is used as a value, so it must
    // name every ContexteInvitation case.
    EnteteSection(
        icone = Icons.Default.AutoAwesome,
        couleur = TogezerGold,
        titre = stringResource(R.string.selecteur_inviter_titre),
        detail = stringResource(
            when (invitation) {
                ContexteInvitation.Parrainage -> R.string.selecteur_inviter_detail_parrainage
                is ContexteInvitation.Bande -> R.string.selecteur_inviter_detail_bande
                is ContexteInvitation.Evenement -> R.string.selecteur_inviter_detail_evenement
            },
        ),
        nombre = modele.sectionAInviter.size,
    )
}

/** Affiche le nombre de contacts masqués et permet de tous les rétablir. */
@Composable
private fun LazyItemScope.ItemMasques(
    context: Context,
    masques: Set<String>,
    compteur: () -> Unit,
) {
    // Shows how many contacts are hidden; for example, three hidden ids put 3 into the text.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.PersonRemove,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = OnSurfaceMuted,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.selecteur_masques_nombre, masques.size),
            modifier = Modifier.weight(1f),
            color = OnSurfaceMuted,
            fontSize = 12.sp,
        )
        // Restores every hidden contact, then calls compteur. Here compteur is onRequestRetry, so
        // the load counter moves and the model reloads with those contacts back.
        TextButton(
            onClick = {
                ContactsMasques.retablirTout(context)
                compteur()
            },
            modifier = Modifier.testTag("SelecteurDestinataires.btn.retablirMasques"),
        ) {
            Text(
                text = stringResource(R.string.btn_retablir),
                color = TogezerGold,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shows the signed-in user's bands as tappable chips; tapping one adds that band's members to the
 * selection.
 */
@Composable
internal fun RangeeBandes(modele: SelecteurDestinatairesModele) {
    val scope = rememberCoroutineScope()
    // The uid is read once. A null uid leaves the band list empty, so the row never shows.
    val uid = remember { FirebaseAuth.getInstance().currentUser?.uid }
    var bandes by remember { mutableStateOf(emptyList<BandesDestinataires.Bande>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    LaunchedEffect(uid) {
        if (uid != null) bandes = BandesDestinataires.lireBandes(uid)
    }

    // Returns before drawing anything while the list is empty. This covers both the time while
    // bands are loading and a user with no band.
    if (bandes.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
            .testTag("SelecteurDestinataires.row.bandes"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.selecteur_bandes_ajouter),
                color = OnSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            )
            // selected holds the id of the band being loaded. While it is non-null every chip is
            // disabled, so only one band loads at a time, and the other bands' names are drawn at
            // half opacity.
            bandes.forEach { bande ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.08f))
                        .clickable(enabled = selected == null) {
                            selected = bande.id
                            errorMessage = null
                            // The load runs in this row's own scope, and each member of
                            // preSelection is added to the model. A thrown exception puts the
                            // generic error text under the chips. finally re-enables the chips
                            // whether or not the load worked.
                            scope.launch {
                                try {
                                    val result = BandesDestinataires
                                        .peuplerDepuisBande(bande.id, uid)
                                    result.preSelection.forEach { modele.ajouter(it) }
                                } catch (_: Exception) {
                                    errorMessage = context.getString(R.string.selecteur_bandes_error)
                                } finally {
                                    selected = null
                                }
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .testTag("SelecteurDestinataires.btn.bande.${bande.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip being loaded swaps its emoji for a small spinner.
                    if (selected == bande.id) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = TogezerMint,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // The emoji is cleared from semantics, so screen readers read only the
                        // band name.
                        Text(
                            bande.emoji,
                            modifier = Modifier.clearAndSetSemantics { },
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.width(5.dp))
                    Text(
                        bande.nom,
                        color = if (selected != null && selected != bande.id) OnBackground.copy(alpha = 0.5f) else OnBackground,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    )
                }
            }
        }
        // The state is copied into a local value so the smart cast to non-null holds for the Text.
        val err = errorMessage
        if (err != null) {
            Text(err, modifier = Modifier.padding(top = 4.dp), color = OnSurfaceMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Returns the band list currently held in the given state.
 */
private fun rangeeBandesBandes(state: androidx.compose.runtime.MutableState<List<BandesDestinataires.Bande>>): List<BandesDestinataires.Bande> = state.value

/**
 * Returns the id of the band currently marked as busy, or null when none is.
 */
private fun rangeeBandesBandeVueId(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

/**
 * Returns the current push error text, or null when there is none.
 */
private fun rangeeBandesPousseeErreur(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

/**
 * Follows the same flow as a chip tap in RangeeBandes, but pushes the band's name and members
 * through pousserBande. The band is marked busy and the old error cleared before the push starts,
 * and finally frees the band on success or failure.
 */
private fun rangeeBandesBandeClick(
    bande: BandesDestinataires.Bande,
    scope: kotlinx.coroutines.CoroutineScope,
    bandeVueIdState: androidx.compose.runtime.MutableState<String?>,
    pousseeErreurState: androidx.compose.runtime.MutableState<String?>,
    userId: String?,
    modele: SelecteurDestinatairesModele,
    context: android.content.Context,
) {
    bandeVueIdState.value = bande.id
    pousseeErreurState.value = null
    scope.launch {
        try {
            modele.pousserBande(
                libelle = bande.nom,
                membres = bande.membres,
                userId = userId,
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Remonte l'annulation pour que la coroutine puisse être annulée
            throw e
        } catch (e: Exception) {
            // CancellationException is rethrown by the catch above, so cancellation still
            // propagates. Any other failure is logged with the band id and shown using the
            // exception message, or the resource text when that message is null.
            TogezerLog.erreur("rangee_bandes.pousser_bande", e, "bande=${bande.id}")
            pousseeErreurState.value = e.message
                ?: context.getString(fr.fendaro.togezer.R.string.invite_rangee_bandes_erreur_pousse)
        } finally {
            bandeVueIdState.value = null
        }
    }
}

private fun rangeeBandesClearSemantics(@Suppress("UNUSED_PARAMETER") sem: SemanticsPropertyReceiver) {
    // Aucune sémantique : le contenu est masqué aux services d'accessibilité
}

@Composable
internal fun BarreRecherche(modele: SelecteurDestinatairesModele) {
    // A rounded, lightly tinted bar holding a search icon, the query field, and either a spinner
    // or a clear button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = OnSurfaceMuted,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        // The query lives in the model: each keystroke goes through modifierRecherche, and the
        // field always shows modele.recherche. KeyboardType.Email asks for a keyboard suited to
        // typing an address.
        BasicTextField(
            value = modele.recherche,
            onValueChange = modele::modifierRecherche,
            singleLine = true,
            textStyle = TextStyle(color = OnBackground, fontSize = 15.sp),
            cursorBrush = SolidColor(TogezerMint),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
            ),
            modifier = Modifier
                .weight(1f)
                .testTag("SelecteurDestinataires.tf.recherche"),
            decorationBox = { inner ->
                if (modele.recherche.isEmpty()) {
                    // The placeholder is drawn only while the query is empty, and the inner field
                    // is drawn after it.
                    Text(
                        text = stringResource(R.string.selecteur_recherche_placeholder),
                        color = OnSurfaceMuted,
                        fontSize = 15.sp,
                    )
                }
                inner()
            },
        )
        // The spinner takes priority over the clear icon while a search runs. Otherwise the clear
        // icon shows once any text is present, and tapping it empties the query through the model.
        if (modele.rechercheEnCours) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = OnBackground,
            )
        } else if (modele.recherche.isNotEmpty()) {
            Icon(
                imageVector = Icons.Default.Cancel,
                contentDescription = stringResource(R.string.selecteur_effacer),
                tint = OnSurfaceMuted,
                modifier = Modifier
                    .size(18.dp)
                    .clickable { modele.modifierRecherche("") }
                    .testTag("SelecteurDestinataires.btn.effacerRecherche"),
            )
        }
    }
}

/** En-tête de section (icône + libellé, compteur, détail, note et lien optionnels). */
@Composable
private fun EnteteSection(
    icone: ImageVector,
    couleur: Color,
    titre: String,
    detail: String,
    nombre: Int,
    note: String? = null,
    lienNote: String? = null,
    onLienNote: () -> Unit = {}
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icone, null, Modifier.size(14.dp), tint = couleur)
            Spacer(Modifier.width(6.dp))
            Text(titre, color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            // The badge is hidden when nombre is zero, so an empty section shows only its title.
            if (nombre > 0) {
                Spacer(Modifier.width(6.dp))
                Text(
                    nombre.toString(),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(couleur.copy(alpha = 0.15f))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = couleur, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        Text(detail, color = OnSurfaceMuted, fontSize = 11.sp)
        if (note != null) {
            Spacer(Modifier.height(4.dp))
            Text(note, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        // The link appears only when a label is given, and every header with a link carries the
        // same test tag.
        if (lienNote != null) {
            Text(
                text = lienNote,
                color = TogezerMint,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clickable(onClick = onLienNote)
                    // repère e2e du lien de la section
                    .testTag("SelecteurDestinataires.btn.esTuTrouvable")
            )
        }
    }
}

// Togezer recipients section of the list: the rows, the search messages and
// the status messages.
internal fun LazyListScope.sectionTogezer(
    modele: SelecteurDestinatairesModele,
    onRetirer: (Destinataire) -> Unit,
    onReessayer: () -> Unit,
    onReglages: () -> Unit,
) {
    // Rows are keyed "t." plus the recipient id. A search error, when the model has one, follows
    // the rows.
    items(modele.sectionTogezer, key = { d -> "t.${d.id}" }) { destinataire ->
        Ligne(modele, destinataire, onRetirer)
    }
    modele.erreurRecherche?.let { msg ->
        item(key = "t.erreurRecherche") {
            Message(Icons.Default.Warning, Warning, msg, null)
        }
    }
    // The query is trimmed before every check, so a query made only of spaces counts as empty.
    val rechercheTogezer = modele.recherche.trim()
    // With no Togezer rows, an empty query shows the empty state with its retry and settings
    // actions. A non-empty query shows a message only when no search is running and no error is
    // already shown.
    if (modele.sectionTogezer.isEmpty()) {
        if (rechercheTogezer.isEmpty()) {
            item(key = "t.vide") {
                EtatVideTogezer(modele, onReessayer, onReglages)
            }
        } else if (!modele.rechercheEnCours && modele.erreurRecherche == null) {
            item(key = "t.recherche") {
                // Fewer than 3 characters after trimming gives the too-short hint; for example, "
                // ab " becomes "ab", which has length 2. From 3 characters on, the no-one message
                // names the query, and it adds the invite-anyway line only when the model offers a
                // direct entry.
                if (rechercheTogezer.length < 3) {
                    Message(Icons.Default.Search, TogezerMint, stringResource(R.string.selecteur_recherche_trop_court), null)
                } else {
                    Message(
                        Icons.Default.Search,
                        TogezerMint,
                        stringResource(R.string.selecteur_recherche_personne, rechercheTogezer),
                        if (modele.saisieDirecte != null) stringResource(R.string.selecteur_recherche_inviter_quand_meme) else null,
                    )
                }
            }
        }
    } else {
        // When rows are present, the partial warning appears only if the Togezer check could not
        // be made and no query is typed. It shows the state's reason, and its action is the same
        // retry as the empty state.
        val pasEncoreDeRecherche = rechercheTogezer.isEmpty()
        (modele.etatTogezer as? SelecteurDestinatairesModele.EtatTogezer.VerificationImpossible)
            ?.let { verification ->
                if (pasEncoreDeRecherche) {
                    item(key = "t.partiel") {
                        Message(
                            Icons.Default.WifiOff,
                            TogezerGold,
                            stringResource(R.string.selecteur_togezer_impossible_partiel),
                            verification.raison,
                            stringResource(R.string.selecteur_reessayer) to onReessayer,
                        )
                    }
                }
            }
    }
}

/**
 * Lists the to-invite rows, then a direct-entry row when the model offers one, then an empty-state
 * line when nothing at all can be shown.
 */
internal fun LazyListScope.sectionAInviter(
    modele: SelecteurDestinatairesModele,
    onRetirer: (Destinataire) -> Unit,
    onSaisie: (SelecteurDestinatairesModele.SaisieDirecte) -> Unit,
) {
    // Rows are keyed "i." plus the recipient id, which keeps them distinct from the Togezer rows.
    items(
        items = modele.sectionAInviter,
        key = { "i.${it.id}" },
    ) { destinataire ->
        Ligne(modele, destinataire, onRetirer)
    }

    // When the model offers a direct entry, a row for it follows the to-invite rows. estTelephone
    // picks both the SMS or email icon and the caption under the value.
    modele.saisieDirecte?.let { directe ->
        item(key = "i.saisie") {
            // tap is remembered on onSaisie and the entry, so a new entry gets a handler that
            // passes the new entry.
            val tap = remember(onSaisie, directe) {
                { onSaisie(directe) }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(SurfaceDark)
                    .clickable(onClick = tap)
                    .padding(12.dp)
                    .testTag("SelecteurDestinataires.btn.saisieDirecte"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(TogezerGold.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (directe.estTelephone) Icons.Default.Sms else Icons.Default.Email,
                        contentDescription = null,
                        tint = TogezerGold, modifier = Modifier.size(18.dp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.selecteur_saisie_inviter, directe.valeur),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = OnBackground,
                    )
                    Text(
                        stringResource(if (directe.estTelephone) R.string.selecteur_saisie_par_sms else R.string.selecteur_saisie_par_email),
                        fontSize = 11.sp, color = OnSurfaceMuted,
                    )
                }
                Icon(Icons.Default.AddCircle, contentDescription = null, tint = TogezerGold)
            }
        }
    }

    // Nothing to show at all: explain why, unless the Togezer contacts are still loading.
    if (modele.sectionAInviter.isEmpty() && modele.saisieDirecte == null && modele.sectionPeutEtre.isEmpty()) {
        // The checks run in this order. A typed query gives the no-result text. A load in progress
        // gives no line. A refused or empty address book gives the no-address-book text. Any other
        // state means everyone is already on Togezer. For example, the query "zo" with state
        // CarnetVide still gives no-result, because the query is checked first.
        val recherche = modele.recherche.trim()
        val message: Int? = when {
            recherche.isNotEmpty() -> R.string.selecteur_inviter_aucun_resultat
            modele.etatTogezer == SelecteurDestinatairesModele.EtatTogezer.Chargement -> null
            modele.etatTogezer == SelecteurDestinatairesModele.EtatTogezer.CarnetRefuse ||
                modele.etatTogezer == SelecteurDestinatairesModele.EtatTogezer.CarnetVide ->
                R.string.selecteur_inviter_sans_carnet

            else -> R.string.selecteur_inviter_tous_sur_togezer
        }
        message?.let { texte ->
            item(key = "i.vide") {
                // recherche is passed as a format argument to every message; texts without a
                // placeholder for it ignore the extra argument.
                Text(
                    stringResource(texte, recherche),
                    fontSize = 13.sp, color = OnSurfaceMuted,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                )
            }
        }
    }
}

@Composable
internal fun Ligne(
    modele: SelecteurDestinatairesModele,
    destinataire: Destinataire,
    onRetirer: (Destinataire) -> Unit,
) {
    // Both flags are read from the model on each composition, so a toggle in the model redraws the
    // row with its new state.
    val estSelectionne = modele.estSelectionne(destinataire)
    val dejaLa = modele.dejaLa(destinataire)
    var menuOuvert by remember { mutableStateOf(false) }
    Box {
        // The row is disabled only when the recipient is already there and has no
        // contactIdentifier. A row with an identifier stays enabled so its long-press menu works,
        // and a tap on it still calls basculer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (estSelectionne) TogezerMint.copy(alpha = 0.12f) else SurfaceDark)
                .combinedClickable(
                    enabled = !dejaLa || destinataire.contactIdentifier != null,
                    // A long press opens the row's menu.
                    onLongClick = { if (destinataire.contactIdentifier != null) menuOuvert = true },
                    onClick = { modele.basculer(destinataire) },
                )
                .padding(12.dp)
                .testTag("SelecteurDestinataires.row." + destinataire.id),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is cleared from semantics, so screen readers read only the name and
            // detail.
            Box(modifier = Modifier.clearAndSetSemantics {}) {
                Avatar(destinataire)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A blank name is replaced by the unknown-name text. The name takes the free
                    // width and is cut with an ellipsis so the badges stay visible.
                    Text(
                        text = destinataire.nom.ifBlank { stringResource(R.string.selecteur_nom_inconnu) },
                        modifier = Modifier.weight(1f),
                        color = OnBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Macaron(destinataire.macarons)
                }
                Spacer(Modifier.height(2.dp))
                val telephone = destinataire.telephone
                val email = destinataire.email
                // Only one detail line is shown, and the first match wins: on Togezer, then email
                // when ressemblance is set, then phone, then email. For example, a contact with a
                // phone and an email and no ressemblance shows the SMS line. A recipient with
                // neither, not on Togezer, shows no line.
                when {
                    destinataire.surTogezer -> Detail(
                        Icons.Filled.NotificationsActive,
                        stringResource(R.string.selecteur_ligne_dans_app),
                        TogezerMint,
                    )
                    destinataire.ressemblance != null && email != null -> Detail(
                        Icons.Filled.Email,
                        stringResource(R.string.selecteur_ligne_email, email),
                        OnSurfaceMuted,
                    )
                    telephone != null -> Detail(
                        Icons.Filled.Sms,
                        stringResource(R.string.selecteur_ligne_sms, telephone),
                        OnSurfaceMuted,
                    )
                    email != null -> Detail(
                        Icons.Filled.Email,
                        stringResource(R.string.selecteur_ligne_email, email),
                        OnSurfaceMuted,
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            // An already-present recipient shows a label chosen by context instead of the check
            // icon: already a member, already invited, or the user themself for sponsorship.
            if (dejaLa) {
                Text(
                    text = stringResource(
                        when (modele.contexte) {
                            is ContexteInvitation.Bande -> R.string.selecteur_deja_membre
                            is ContexteInvitation.Evenement -> R.string.selecteur_deja_invite
                            ContexteInvitation.Parrainage -> R.string.selecteur_toi
                        }
                    ),
                    color = OnSurfaceMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Icon(
                    if (estSelectionne) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (estSelectionne) TogezerMint else OnSurfaceMuted,
                )
            }
        }
        // The menu is anchored to the Box around the row. Its item closes the menu before handing
        // the recipient to onRetirer.
        DropdownMenu(
            expanded = menuOuvert,
            onDismissRequest = { menuOuvert = false },
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.selecteur_retirer)) },
                onClick = {
                    menuOuvert = false
                    onRetirer(destinataire)
                },
            )
        }
    }
}

/**
 * Overload taking a text and a resource id. It draws a gold Message with the Search icon when
 * texte is non-empty and the Keyboard icon otherwise, with no body text.
 */
@Composable
private fun EnteteSection(texte: String, ressource: Int) = Message(
    if (texte.isNotEmpty()) Icons.Filled.Search else Icons.Filled.Keyboard,
    TogezerGold,
    stringResource(ressource),
    null,
)

/**
 * Passes the direct entry to the given callback.
 */
private fun saisieDirecte(
    onSaisie: (SelecteurDestinatairesModele.SaisieDirecte) -> Unit,
    directe: SelecteurDestinatairesModele.SaisieDirecte,
) = onSaisie(directe)

@Composable
private fun RetirerMenuItem(
    destinataire: Destinataire,
    onRetirer: (Destinataire) -> Unit,
    menuOuvert: MutableState<Boolean>,
) {
    // The menu is closed before onRetirer runs. The test tag includes the recipient id, so each
    // row's item can be found on its own.
    DropdownMenuItem(
        text = { Text("Retirer de l'événement") },
        onClick = {
            menuOuvert.value = false
            onRetirer(destinataire)
        },
        leadingIcon = {
            Icon(
                Icons.Default.PersonRemove,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        modifier = Modifier.testTag("SelecteurDestinataires.menu.retirer.${destinataire.id}"),
    )
}

@Composable
internal fun Detail(
    icon: ImageVector,
    texte: String,
    teinte: Color,
) {
    // The icon and the text share one tint, and the text is kept to one line with an ellipsis.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = teinte,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = texte,
            fontSize = 11.sp,
            color = teinte,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun Avatar(destinataire: Destinataire) {
    // The tint is mint for recipients on Togezer and gold for the others, both for the photo
    // background and for the generated avatar.
    val teinte = if (destinataire.surTogezer) TogezerMint else TogezerGold
    // With a photo, the initials are drawn first and the image over them in the same circle.
    if (destinataire.photoUri != null) {
        // Initials stay underneath while the photo loads or if it fails
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(teinte.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = destinataire.initiales,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = OnBackground,
            )
            AsyncImage(
                model = destinataire.photoUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // Without a photo, AvatarUID draws the avatar from the uid and the known name at 40 dp, in
        // the same tint.
        AvatarUID(
            uid = destinataire.uid,
            nomConnu = destinataire.nom,
            taille = 40.dp,
            couleur = teinte,
        )
    }
}

// Info message row with an icon, a title, an optional text and an optional action.
@Composable
internal fun Message(
    icone: ImageVector,
    couleur: Color,
    titre: String,
    texte: String?,
    action: Pair<String, () -> Unit>? = null,
    modifier: Modifier = Modifier,
) {
    // The action, when given, is a label and a callback: the label is drawn in the message color
    // and calls the callback when tapped. Every action link shares one test tag.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(couleur.copy(alpha = 0.08f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icone, contentDescription = null, tint = couleur, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(titre, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = OnBackground)
            if (texte != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(texte, fontSize = 12.sp, color = OnSurfaceMuted)
            }
            if (action != null) {
                Text(
                    action.first,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = couleur,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clickable { action.second() }
                        .testTag("SelecteurMessage.btn.action"),
                )
            }
        }
    }
}

@Composable
internal fun BarreEnvoi(modele: SelecteurDestinatairesModele, onValider: ((List<Destinataire>) -> Unit)?) {
    // The count is read once per composition and drives the summary row, whether the button is
    // active, and its label.
    val nombreSelectionnes = modele.nombreSelectionnes
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BackgroundDark)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A send error from the model is shown above everything else in the bar.
        modele.erreurEnvoi?.let { erreur ->
            Row(modifier = Modifier.testTag("SelecteurDestinataires.lbl.erreurEnvoi"), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, null, modifier = Modifier.size(14.dp), tint = Warning)
                Spacer(Modifier.width(6.dp))
                Text(text = erreur, fontSize = 12.sp, color = Warning, fontWeight = FontWeight.SemiBold)
            }
        }
        // Ligne résumé + tout déselectionner
        if (nombreSelectionnes > 0 && modele.phase == SelecteurDestinatairesModele.Phase.Choix) {
            // The summary and clear-all row shows only when something is selected and the phase is
            // Choix.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.selecteur_selection_nombre, nombreSelectionnes),
                    fontSize = 12.sp, color = OnSurfaceMuted, modifier = Modifier.weight(1f)
                )
                Text(
                    text = stringResource(R.string.selecteur_selection_vider),
                    fontSize = 12.sp, color = OnSurfaceMuted,
                    modifier = Modifier
                        .clickable { modele.toutDeselectionner() }
                        .testTag("SelecteurDestinataires.btn.toutDeselectionner")
                )
            }
        }
        // CTA : actif seulement en phase de choix
        val actif = (nombreSelectionnes > 0 || onValider != null) && modele.phase == SelecteurDestinatairesModele.Phase.Choix
        // Outside Choix the button is never active. With onValider set and nothing chosen it is
        // active, so the caller can confirm an empty choice. Without onValider at least one
        // recipient is needed. When inactive, the gradient becomes a flat translucent brush.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    brush = if (actif) Brush.linearGradient(listOf(TogezerMint, TogezerCyan))
                    else Brush.linearGradient(listOf(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.08f)))
                )
                .clickable(enabled = actif) {
                    // In target mode the selection goes back to the caller and nothing is sent
                    // from here. With no callback, the model sends the invitations itself. Its
                    // phase is then expected to leave Choix, which disables the button.
                    barreEnvoiEnvoyer(onValider, modele)
                }
                .padding(vertical = 14.dp)
                .testTag("SelecteurDestinataires.btn.inviter"),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val couleurTexte = if (actif) TogezerNight else OnSurfaceMuted
                // During Envoi the label shows progress as fait and total, for example 2 and 5
                // when two of five are sent. Otherwise the icon is a check when onValider is set
                // and a send arrow when the model sends.
                when (val phase = modele.phase) {
                    is SelecteurDestinatairesModele.Phase.Envoi -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = OnBackground,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = stringResource(R.string.selecteur_envoi_en_cours, phase.fait, phase.total),
                            fontSize = 15.sp, fontWeight = FontWeight.Black, color = OnBackground
                        )
                    }
                    else -> {
                        Icon(
                            if (onValider != null) Icons.Default.Check else Icons.AutoMirrored.Filled.Send,
                            null, modifier = Modifier.size(16.dp), tint = couleurTexte
                        )
                        Spacer(Modifier.width(8.dp))
                        // onValider set: the label reads validate none, validate one, or validate
                        // n with the count. No onValider: it reads choose, invite one, or invite
                        // n.
                        val texte = when {
                            onValider != null && nombreSelectionnes == 0 -> stringResource(R.string.selecteur_bouton_valider_0)
                            onValider != null && nombreSelectionnes == 1 -> stringResource(R.string.selecteur_bouton_valider_1)
                            onValider != null -> stringResource(R.string.selecteur_bouton_valider_n, nombreSelectionnes)
                            nombreSelectionnes == 0 -> stringResource(R.string.selecteur_bouton_choisir)
                            nombreSelectionnes == 1 -> stringResource(R.string.selecteur_bouton_inviter_1)
                            else -> stringResource(R.string.selecteur_bouton_inviter_n, nombreSelectionnes)
                        }
                        Text(text = texte, fontSize = 15.sp, fontWeight = FontWeight.Black, color = couleurTexte)
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
// Preview
// ─────────────────────────────────────────────────────────────

private val contactsFictifs = persistentListOf(
    ContactInfo("ana-1", "Ana Torres", "+33600000001"),
    ContactInfo("ben-1", "Ben Okafor", "+33600000002"),
    ContactInfo("liam-1", "Liam Garcia", "+33600000003")
)

/**
 * Draws the preview screen with the permission granted and the three sample contacts.
 */
@Preview(name = "Picker — permission accordée", showBackground = true, backgroundColor = 0xFF040610L, widthDp = 390, heightDp = 844)
@Composable
private fun SelecteurDestinatairesPreview() {
    TogezerPhoneTheme {
        SelecteurDestinairesEcran(
            etatPermission = PermissionContacts.Accordee,
            contacts = contactsFictifs,
            onUtiliserChampSaisie = {}, onRecalculer = {}, onDemanderPermission = {}, onRetour = {}
        )
    }
}

/**
 * Refusal with a new request possible, so the message shows the retry action.
 */
@Preview(name = "Picker — permission refusée", showBackground = true, backgroundColor = 0xFF040610L, widthDp = 390, heightDp = 844)
@Composable
private fun SelecteurDestinatairesPermissionRefuseePreview() {
    TogezerPhoneTheme {
        SelecteurDestinairesEcran(
            etatPermission = PermissionContacts.Refusee(nouvelleDemandePossible = true),
            contacts = persistentListOf(),
            onUtiliserChampSaisie = {}, onRecalculer = {}, onDemanderPermission = {}, onRetour = {}
        )
    }
}

/**
 * Permission granted but no contacts, so the empty address book message with its settings action
 * shows.
 */
@Preview(name = "Picker — vide après demande (fiche Nolan : CTA Paramètres)", showBackground = true, backgroundColor = 0xFF040610L, widthDp = 390, heightDp = 844)
@Composable
private fun SelecteurDestinatairesVideApresDemandePreview() {
    TogezerPhoneTheme {
        SelecteurDestinairesEcran(
            etatPermission = PermissionContacts.Accordee,
            contacts = persistentListOf(),
            onUtiliserChampSaisie = {}, onRecalculer = {}, onDemanderPermission = {}, onRetour = {}
        )
    }
}

/** A contact as the preview screen shows it. */
private data class ContactInfo(val id: String, val displayName: String, val telephone: String)

/** The address-book permission as the preview screen shows it. */
private sealed class PermissionContacts {
    /**
     * The permission is held.
     */
    data object Accordee : PermissionContacts()
    /**
     * The permission was refused. nouvelleDemandePossible decides whether a retry action is
     * offered.
     */
    data class Refusee(val nouvelleDemandePossible: Boolean) : PermissionContacts()
}

/** The picker's screen for the previews: permission state, the contacts, direct entry. */
@Composable
private fun SelecteurDestinairesEcran(
    etatPermission: PermissionContacts,
    contacts: List<ContactInfo>,
    onUtiliserChampSaisie: () -> Unit,
    onRecalculer: () -> Unit,
    onDemanderPermission: () -> Unit,
    onRetour: () -> Unit,
) {
    // A close button, one state message or the contact lines, then the direct-entry button, in a
    // column spaced 8 dp apart.
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IconButton(onClick = onRetour) { IconeFermer() }
        when {
            // Refusal is checked first, then an empty list. Otherwise each contact becomes one
            // Detail line reading name · phone.
            etatPermission is PermissionContacts.Refusee -> Message(
                Icons.Default.PersonOff, TogezerGold,
                stringResource(R.string.selecteur_carnet_refuse_titre), stringResource(R.string.selecteur_carnet_refuse_texte),
                if (etatPermission.nouvelleDemandePossible) stringResource(R.string.selecteur_reessayer) to onDemanderPermission else null,
            )
            contacts.isEmpty() -> Message(
                Icons.Default.PersonSearch, TogezerMint,
                stringResource(R.string.selecteur_carnet_vide_titre), stringResource(R.string.selecteur_carnet_vide_texte),
                stringResource(R.string.selecteur_carnet_reglages) to onRecalculer,
            )
            else -> contacts.forEach { c -> Detail(Icons.Default.Sms, "${c.displayName} · ${c.telephone}", OnBackground) }
        }
        // The direct-entry button shows in every state, so a recipient can still be typed in
        // without contacts.
        TextButton(onClick = onUtiliserChampSaisie) { Text(stringResource(R.string.selecteur_saisir_destinataire)) }
    }
}

/**
 * Actions de la barre d'envoi : « Tout désélectionner » et « Envoyer ».
 */
private fun barreEnvoiToutDeselectionner(modele: SelecteurDestinatairesModele) {
    // Clears every selected recipient through the model.
    modele.toutDeselectionner()
}

private fun barreEnvoiEnvoyer(function: ((List<Destinataire>) -> Unit)?, modele: SelecteurDestinatairesModele) {
    // When a function is given, the current selection goes to it and nothing is sent. Otherwise
    // the model sends the invitations itself.
    if (function != null) {
        function(modele.selectionCourante())
    } else {
        modele.envoyer()
    }
}

// ── Écran de résultats ──────────────────────────────────────────────────────

@Composable
internal fun ResultatsVue(modele: SelecteurDestinatairesModele, onFermer: () -> Unit) {
    // Counts successes and failures from the same list. For example, 3 results with 2 successes
    // give envoyées = 2 and raté = 1.
    val résultats = modele.resultats
    val envoyées = résultats.count { it.reussie }
    val raté = résultats.size - envoyées

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The warning icon shows when nothing was sent, which includes an empty result list;
        // otherwise a check shows.
        item {
            Icon(
                if (envoyées == 0) Icons.Filled.Warning else Icons.Filled.CheckCircle, null,
                tint = if (envoyées == 0) Warning else TogezerMint,
                modifier = Modifier.size(50.dp)
            )
        }
        // The headline picks none, one or n sent, and appends the failure count only when both
        // counts are above zero. For example, 2 sent and 1 failed gives the two texts joined by "
        // · ".
        item {
            val accroche = when (envoyées) {
                0 -> stringResource(R.string.selecteur_resultats_aucune)
                1 -> stringResource(R.string.selecteur_resultats_envoyee_1)
                else -> stringResource(R.string.selecteur_resultats_envoyees_n, envoyées)
            }
            Text(
                if (envoyées > 0 && raté > 0)
                    accroche + " · " + stringResource(R.string.selecteur_resultats_echecs_n, raté)
                else accroche,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                color = OnBackground,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("SelecteurDestinataires.lbl.bilan")
            )
        }
        // The context note shows only when at least one invitation went out.
        if (envoyées > 0) {
            item {
                Text(
                    when (modele.contexte) {
                        is ContexteInvitation.Bande -> stringResource(R.string.selecteur_resultats_note_bande)
                        is ContexteInvitation.Evenement -> stringResource(R.string.selecteur_resultats_note_evenement)
                        ContexteInvitation.Parrainage -> stringResource(R.string.selecteur_resultats_note_parrainage)
                    },
                    fontSize = 12.sp,
                    color = OnSurfaceMuted,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Rows are keyed "r." plus the recipient id, so each recipient must appear at most once in
        // the results.
        items(
            count = résultats.size,
            key = { i -> "r." + résultats[i].destinataire.id },
            itemContent = { i ->
                val résultat = résultats[i]
                LigneResultat(résultat)
            }
        )

        // The retry button shows only when at least one invitation failed, names how many, and
        // asks the model to resend the failed ones.
        if (raté > 0) {
            item {
                OutlinedButton(
                    onClick = { modele.reessayerEchecs() },
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("SelecteurDestinataires.btn.reessayerEchecs")
                ) {
                    Text(
                        stringResource(R.string.selecteur_resultats_reessayer, raté),
                        color = Warning,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // Closes through the callback from contenuEcran, which hands the results to the caller
        // before dismissing.
        item {
            Button(
                onClick = onFermer,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("SelecteurDestinataires.btn.fermerResultats")
            ) { Text("Fermer", fontWeight = FontWeight.Black) }
        }
    }
}

// Row showing how an invitation reached its recipient: icon, name and delivery outcome.
@Composable
internal fun LigneResultat(invitation: ResultatInvitation) {
    // Each outcome maps to an icon, a label and a color. A failure formats its reason into the
    // label and is drawn in the warning color.
    val (icone, libelle, couleur) = when (val i = invitation.issue) {
        IssueInvitation.DansLApp -> Triple(
            Icons.Default.NotificationsActive,
            stringResource(R.string.selecteur_issue_dans_app),
            TogezerMint,
        )
        IssueInvitation.Sms -> Triple(
            Icons.Default.Sms,
            stringResource(R.string.selecteur_issue_sms),
            TogezerGold,
        )
        IssueInvitation.Email -> Triple(
            Icons.Default.Email,
            stringResource(R.string.selecteur_issue_email),
            TogezerCyan,
        )
        IssueInvitation.Lien -> Triple(
            Icons.Default.Link,
            stringResource(R.string.selecteur_issue_lien),
            OnSurfaceMuted,
        )
        is IssueInvitation.Echec -> Triple(
            Icons.Default.Error,
            stringResource(R.string.selecteur_issue_echec, i.raison),
            Warning,
        )
    }
    // The row's test tag includes the recipient id, so each result can be found on its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceDark)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("SelecteurDestinataires.row.resultat.${invitation.destinataire.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icone,
            contentDescription = null,
            tint = couleur,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A blank name is replaced by the unknown-name text. The outcome label under it uses
            // the outcome's color.
            Text(
                text = invitation.destinataire.nom.ifBlank { stringResource(R.string.selecteur_nom_inconnu) },
                color = OnBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(libelle, color = couleur, fontSize = 11.sp)
        }
    }
}
