/*
 * Builds and renders the Contacts section of the tab. carnetDesPotes reads the address book once
 * permission is granted, matches contacts to Togezer accounts and looks for unmatched contacts
 * that may be on Togezer. It exposes all of this as mutable states plus an invite callback.
 * contactsDuCarnet then lists matched contacts, the maybe section and the remaining contacts, each
 * in its own keyed block. Every invitation takes one path keyed by contact id: a tapped row is
 * written to choisi, a collector turns it into an inviter call, and inviter records the id in
 * enCours before inviting. A recipient is addressed as uid: plus the account id when matched, and
 * cn: plus the contact id otherwise.
 */
package fr.fendaro.togezer.features.potes

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.potes.AndroidContact
import fr.fendaro.togezer.data.trouvable.Correspondance
import fr.fendaro.togezer.data.trouvable.PeutEtreSurTogezer
import fr.fendaro.togezer.data.trouvable.RapprochementContacts
import fr.fendaro.togezer.data.trouvable.Trouvable
import fr.fendaro.togezer.features.invite.CarnetTelephone
import fr.fendaro.togezer.features.invite.Destinataire
import fr.fendaro.togezer.features.invite.IssueInvitation
import fr.fendaro.togezer.features.onboarding.OnboardingManager
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch

/**
 * contactUI picks one of these pairs by Math.floorMod of the contact id's hashCode, which stays in
 * 0..2 even for negative hashes. For example, a hash of -7 gives floorMod(-7, 3) = 2, the
 * cyan-violet pair. The same id always gets the same gradient.
 */
private val DEGRADES = listOf(listOf(TogezerMint, TogezerCyan), listOf(TogezerPink, TogezerViolet), listOf(TogezerCyan, TogezerViolet))

/** Un contact du carnet vu par l'onglet : rapproché d'un compte Togezer s'il y a une correspondance [m]. */
internal fun contactUI(c: AndroidContact, m: Correspondance?) = ContactUI(
    id = c.id, firstName = c.givenName, lastName = c.familyName, status = c.phones.firstOrNull() ?: c.emails.firstOrNull(),
    isOnTogezer = m != null, avatarColor = DEGRADES[Math.floorMod(c.id.hashCode(), DEGRADES.size)],
    uid = m?.uid, nomTogezer = m?.nom, macarons = m?.macarons,
)

/** Le destinataire d'une invitation à ce contact : son compte s'il est rapproché, sinon ses numéros et adresses. */
internal fun destinataireDe(c: AndroidContact, m: Correspondance?) = Destinataire(
    id = m?.let { "uid:${it.uid}" } ?: "cn:${c.id}", nom = m?.nom ?: c.fullName, uid = m?.uid, photoURL = m?.photoURL,
    telephones = c.phones, emails = c.emails, contactIdentifier = c.id, photoUri = c.photoUri,
)

/** État de la section Contacts : permission, contacts (avec leur correspondance), « peut-être », invitations. */
internal class CarnetDesPotes(
    val permis: MutableState<Boolean>,
    val demander: () -> Unit,
    val lignes: MutableState<List<Pair<AndroidContact, Correspondance?>>>,
    val peutEtre: MutableState<List<AndroidContact>>,
    val issues: MutableState<Map<String, IssueInvitation>>,
    val enCours: MutableState<Set<String>>,
    val choisi: MutableState<ContactUI?>,
    val inviter: (String) -> Unit,
)

/** Lit le carnet (après permission), le rapproche des comptes Togezer et cherche les « peut-être ». */
@Composable
internal fun carnetDesPotes(): CarnetDesPotes {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the current grant, so an app that already has permission reads contacts without
    // asking.
    val permis = remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    // The request result writes permis, which restarts the loading effect below.
    val demande = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permis.value = it }
    val lignes = remember { mutableStateOf(emptyList<Pair<AndroidContact, Correspondance?>>()) }
    val peutEtre = remember { mutableStateOf(emptyList<AndroidContact>()) }
    val issues = remember { mutableStateOf(emptyMap<String, IssueInvitation>()) }
    val enCours = remember { mutableStateOf(emptySet<String>()) }
    val choisi = remember { mutableStateOf<ContactUI?>(null) }
    LaunchedEffect(permis.value) {
        // Nothing is read without permission, and the lists stay empty.
        if (!permis.value) return@LaunchedEffect
        val contacts = CarnetTelephone.lire(ctx)
        // rapprocher returns matches keyed by contact id; contacts with no entry are unmatched.
        val parContact = RapprochementContacts.rapprocher(contacts)
        // Every contact stays in the list, paired with its match or with null.
        lignes.value = contacts.map { it to parContact[it.id] }
        val restants = contacts.filter { parContact[it.id] == null }
        // Each unmatched contact becomes a record of its full name, whether it has an email, and
        // false. The fiches follow the order of restants.
        val fiches = restants.map { PeutEtreSurTogezer.Fiche(it.fullName, it.emails.isNotEmpty(), false) }
        // Only the footprints of the records are sent. A failed lookup yields no rules instead of
        // an error, which leaves the maybe list empty.
        val regles = Trouvable.ressemblances(PeutEtreSurTogezer.empreintesAEnvoyer(fiches)).getOrDefault(emptyMap())
        // section returns indices into fiches, and they map back to restants because both lists
        // share one order.
        peutEtre.value = PeutEtreSurTogezer.section(fiches, regles).map { restants[it] }
    }
    // Looks the id up among the loaded lines, so both matched and maybe contacts can be invited;
    // unknown ids and ids already in progress are ignored. The id is added to enCours before the
    // coroutine starts, so a second tap before the call ends does nothing. issues and enCours are
    // handed to inviteAndTrack for its results.
    val inviter: (String) -> Unit = { id ->
        lignes.value.firstOrNull { it.first.id == id }?.takeIf { id !in enCours.value }?.let { (c, m) ->
            enCours.value = enCours.value + id
            scope.launch { inviteAndTrack(ctx, destinataireDe(c, m), id, OnboardingManager(ctx), issues, enCours) }
        }
    }
    // Une ligne touchée part en invitation ; la sélection est aussitôt rendue.
    LaunchedEffect(Unit) { snapshotFlow { choisi.value }.collect { c -> c?.let { inviter(it.id); choisi.value = null } } }
    // demander asks for READ_CONTACTS through the launcher, and the grant comes back through
    // permis.
    return CarnetDesPotes(permis, { demande.launch(Manifest.permission.READ_CONTACTS) }, lignes, peutEtre, issues, enCours, choisi, inviter)
}

/** La section Contacts : mes contacts déjà sur Togezer, les « peut-être », puis les autres à inviter. */
@Suppress("UNCHECKED_CAST")
internal fun LazyListScope.contactsDuCarnet(c: CarnetDesPotes) {
    // Without permission the section is only an explanation and a button, and none of the blocks
    // below are added.
    if (!c.permis.value) {
        item {
            Column(Modifier.padding(20.dp)) {
                Text(stringResource(R.string.selecteur_carnet_refuse_texte), color = OnSurfaceMuted)
                TextButton(onClick = c.demander) { Text(stringResource(R.string.gapsbatch_importer_contacts), color = TogezerMint) }
            }
        }
        return
    }
    // Every line is mapped to ContactUI; matched contacts go to the first group and the rest to
    // the second.
    val (sur, autres) = c.lignes.value.map { (a, m) -> contactUI(a, m) }.partition { it.isOnTogezer }
    // Keys are prefixed per block (tz., pe., cn.) so they stay distinct across the three blocks.
    // Tapping a row sets choisi, which starts the invitation.
    items(sur.size, key = { "tz." + sur[it].id }, itemContent = ContactsTaggedRowItem(sur, c.choisi) as @Composable LazyItemScope.(Int) -> Unit)
    // Maybe contacts have no match, so they get a cn: recipient and no Togezer name.
    val peutEtre = c.peutEtre.value.map { contactUI(it, null) to destinataireDe(it, null) }
    if (peutEtre.isNotEmpty()) {
        item { Text(stringResource(R.string.peut_etre_texte), color = OnSurfaceMuted, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
        // The row content gets the current issues and in-progress set. InviterPeutEtre turns the
        // chosen recipient back into a contact id for inviter.
        items(peutEtre.size, key = { "pe." + peutEtre[it].first.id }, itemContent = ContactsPeutEtreItem(
            peutEtre, c.issues.value, c.enCours.value, InviterPeutEtre(c.inviter),
        ) as @Composable LazyItemScope.(Int) -> Unit)
    }
    // Contacts already shown in the maybe block are dropped here, so no contact appears twice.
    val aInviter = autres.filter { a -> peutEtre.none { it.first.id == a.id } }
    items(aInviter.size, key = { "cn." + aInviter[it].id }, itemContent = ContactsPlainRowItem(aInviter, c.choisi) as @Composable LazyItemScope.(Int) -> Unit)
}

/** Invite un « peut-être » par l'identifiant de contact que porte son destinataire. */
private class InviterPeutEtre(private val inviter: (String) -> Unit) : (Destinataire) -> Unit {
    /**
     * Does nothing when the recipient carries no contact identifier.
     */
    override fun invoke(d: Destinataire) { d.contactIdentifier?.let(inviter) }
}
