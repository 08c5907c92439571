/*
 * Edits one PlanDraft held in a single state. Every tab chip, bloc chip and dialog replaces it
 * with a modified copy, and PlanBlocItem receives that same state along with the invite states
 * that the closing dialogs also read. nouveauPlan supplies the starting draft when none is given.
 * Save and Launch both go through soumettre, which checks blocking fields and the date before
 * handing the current draft to onSave or onLaunch, sometimes after an imminent-date confirmation.
 * In edit mode, an extra card at the end of the list suspends, restores or deletes the event
 * through coroutines on the composer's scope.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.events.ChampCreation
import fr.fendaro.togezer.data.events.CreationEvenement
import fr.fendaro.togezer.data.events.VerdictDate
import fr.fendaro.togezer.data.plans.saveToFirestore
import fr.fendaro.togezer.data.tchatgz.BandesApi
import fr.fendaro.togezer.features.invite.ContexteInvitation
import fr.fendaro.togezer.features.invite.SelecteurDestinatairesDialogue
import fr.fendaro.togezer.model.PlanBlocCatalogue
import fr.fendaro.togezer.model.PlanBlocInstance
import fr.fendaro.togezer.model.PlanDraft
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import fr.fendaro.togezer.features.plans.`ComposableSingletons$PlanComposerScreenKt` as Fixes

/** Un plan neuf : demain 19 h, avec les blocs Quand, Où et Invités. */
internal fun nouveauPlan(maintenant: Calendar = Calendar.getInstance()): PlanDraft {
    // apply changes the Calendar it is given, so a caller that must keep its own passes a clone,
    // as planDesPetales does. Whatever the current time, the result is the next calendar day at
    // 19:00:00.000; both 00:10 and 23:50 today give tomorrow 19:00.
    val date = maintenant.apply {
        add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 19); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
    // Only the when bloc starts with values. They come from the same date through valeursQuand, so
    // the bloc agrees with the draft. location and guests start empty.
    return PlanDraft(date = date, blocs = listOf(PlanBlocInstance("when", CreationEvenement.valeursQuand(date)), PlanBlocInstance("location"), PlanBlocInstance("guests")))
}

/**
 * Composeur de plan : titre, blocs par onglet (Qui & Quand / Quoi / Où / Comment), enregistrer ou
 * lancer. En édition ([initial] porte `editingEventID`), il permet aussi de suspendre, rétablir ou
 * supprimer l'événement ; [onCancel] ferme l'écran.
 */
@Composable
fun PlanComposerScreen(initial: PlanDraft?, onCancel: () -> Unit, onSave: (PlanDraft) -> Unit, onLaunch: (PlanDraft) -> Unit) {
    val ctx = LocalContext.current
    // Read once, when the composer enters composition, from the default locale. Only the language
    // code is compared, so any English region gets the English labels.
    val isEN = remember { Locale.getDefault().language == "en" }
    // A draft without editingEventID is a new plan. This flag feeds the date check in soumettre
    // and hides the suspend and delete card.
    val creation = initial?.editingEventID == null
    // initial is read only when the composer enters composition; later changes to the argument are
    // ignored. Every edit below writes a new copy into this state.
    val draft = remember { mutableStateOf(initial ?: nouveauPlan()) }
    // The draft's date at opening, passed to CreationEvenement.dateAControler along with the
    // edited date.
    val dateInitiale = remember { draft.value.date }
    val composerScope = rememberCoroutineScope()
    // Fields flagged by the last submission. soumettre overwrites the whole set each time, so a
    // passing submission clears the red "Missing" line. PlanBlocItem receives it too.
    val champsSignales = remember { mutableStateOf(emptySet<ChampCreation>()) }
    // These states, like draft, are handed to PlanBlocItem. selecteurCreation also opens the
    // recipient selector at the end of the screen while it is non-null.
    val preparationInvites = remember { mutableStateOf(false) }
    val echecInvites = remember { mutableStateOf(false) }
    val bandeAConvier = remember { mutableStateOf<String?>(null) }
    val selecteurCreation = remember { mutableStateOf<SelecteurCreation?>(null) }
    val bandeNom = remember { mutableStateOf<String?>(null) }
    val cancelReason = remember { mutableStateOf("") }
    // Empty when nobody is signed in.
    val moi = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    var onglet by remember { mutableStateOf(ComposerTab.WHO_AND_WHEN) }
    var titreOuvert by remember { mutableStateOf(false) }
    // Minutes before the start, plus the action waiting on confirmation. While this is non-null,
    // the imminent dialog shows.
    var imminent by remember { mutableStateOf<Pair<Int, (PlanDraft) -> Unit>?>(null) }
    // The first Delete tap only arms this flag; the second tap launches the permanent deletion and
    // disarms it.
    var suppressionDemandee by remember { mutableStateOf(false) }
    // Enregistrement en arrière-plan avant d'inviter : l'id de l'événement, ou null s'il a échoué.
    val enregistrer: suspend (PlanDraft) -> String? = remember {
        { d -> try { d.situe(ctx); d.saveToFirestore() } catch (e: kotlinx.coroutines.TimeoutCancellationException) { null } catch (e: CancellationException) { throw e } catch (e: Exception) { null } }
    }
    // Keyed on bandeID, so the band's name is fetched again only when the invited band changes. No
    // band, or a null etat result, leaves bandeNom null.
    LaunchedEffect(draft.value.bandeID) { bandeNom.value = draft.value.bandeID?.let { BandesApi.etat(it)?.nom } }

    // Champs bloquants d'abord ; une date imminente demande confirmation avant l'action.
    fun soumettre(action: (PlanDraft) -> Unit) {
        val d = draft.value
        val verdict = CreationEvenement.verdictDate(d.date, d.dateIsTBD, CreationEvenement.dateAControler(creation, dateInitiale, d.date))
        // The new set replaces the previous flags rather than adding to them.
        champsSignales.value = CreationEvenement.champsBloquants(d.title, d.placeName, d.destination, verdict).toSet()
        // Any flagged field stops here, before either the action or the imminent dialog.
        if (champsSignales.value.isNotEmpty()) return
        // An imminent date parks the action and its minute count for the dialog below. Any other
        // verdict that raised no flag runs the action at once.
        if (verdict is VerdictDate.Imminente) imminent = verdict.minutes to action else action(d)
    }

    Column(Modifier.fillMaxSize().background(BackgroundDark)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onCancel, content = Fixes.closeIcon)
            // A blank title shows a muted prompt instead. Tapping either one opens the title
            // dialog.
            Text(
                draft.value.title.ifBlank { if (isEN) "Name your plan" else "Donne un titre à ton plan" },
                color = if (draft.value.title.isBlank()) OnSurfaceMuted else OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).clickable { titreOuvert = true },
            )
        }
        // Lists the flagged fields joined with ", ", for example "Missing: title, place".
        if (champsSignales.value.isNotEmpty()) Text(
            (if (isEN) "Missing: " else "Il manque : ") + champsSignales.value.joinToString { c ->
                when (c) { ChampCreation.TITRE -> if (isEN) "title" else "le titre"; ChampCreation.LIEU -> if (isEN) "place" else "le lieu"; ChampCreation.DATE -> if (isEN) "a future date" else "une date à venir" }
            },
            color = Error, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp),
        )
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Picking a tab only changes which blocs and bloc chips show. The draft keeps the
            // blocs of every tab.
            ComposerTab.entries.forEach { t -> Puce("${t.emoji} ${t.label(isEN)}", t == onglet) { onglet = t } }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per bloc id of the current tab: ✓ when the draft has the bloc, + when it
            // does not. A tap toggles it.
            onglet.blocIDs.forEach { id ->
                val present = draft.value.hasBloc(id)
                // An id that PlanBlocCatalogue does not know shows as its raw id.
                Puce((if (present) "✓ " else "+ ") + (PlanBlocCatalogue.find(id)?.label(isEN) ?: id), present) {
                    val d = draft.value.toggleBloc(id)
                    // present is the state before toggling, so this branch runs only when the when
                    // bloc was just added. It refills the bloc's date and time from the draft's
                    // date, so a re-added bloc matches the draft. getValue expects valeursQuand to
                    // supply both keys.
                    draft.value = if (id == "when" && !present) d.updateBlocValue(id, "date", CreationEvenement.valeursQuand(d.date).getValue("date"))
                        .updateBlocValue(id, "time", CreationEvenement.valeursQuand(d.date).getValue("time")) else d
                }
            }
        }
        // Une bande conviée propose ses jours les plus disponibles.
        val bande = draft.value.bandeID
        // Shown only on the first tab and only once a band is set. Picking a suggested day moves
        // the draft there through auJour.
        if (onglet == ComposerTab.WHO_AND_WHEN && bande != null) DatesSuggereesBande(bande) { draft.value = draft.value.auJour(it) }
        // Keeps the order of getOrderedBlocs and drops blocs that belong to other tabs.
        val blocs = draft.value.getOrderedBlocs().filter { it.id in onglet.blocIDs }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            // Items are keyed by bloc id, so a draft must hold each id at most once.
            items(blocs.size, key = { blocs[it].id }, itemContent = PlanBlocItem(
                blocs, isEN, dateInitiale, composerScope, enregistrer, draft, creation, champsSignales,
                preparationInvites, echecInvites, bandeAConvier, moi, selecteurCreation, bandeNom,
            ) as @Composable LazyItemScope.(Int) -> Unit)
            val eid = draft.value.editingEventID
            // The edit card appears only for an existing event.
            if (!creation && eid != null) item {
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(SurfaceDark).padding(12.dp)) {
                    Text(
                        if (draft.value.isCancelled) (if (isEN) "Event suspended" else "Événement suspendu") else (if (isEN) "Cancel the event" else "Annuler l'événement"),
                        color = OnBackground, fontWeight = FontWeight.Bold,
                    )
                    // Suspend and delete share this reason field. It lives in plain remembered
                    // state and starts empty each time the composer opens.
                    OutlinedTextField(cancelReason.value, { cancelReason.value = it }, label = { Text(if (isEN) "Reason" else "Motif") }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                        // The button follows isCancelled: a suspended event offers Restore, any
                        // other event offers Suspend. Both run on composerScope, which is
                        // cancelled when the composer leaves composition.
                        if (draft.value.isCancelled) Button({ composerScope.launch { runUncancelEvent(eid, ctx, isEN, draft) } }) { Text(if (isEN) "Restore" else "Rétablir") }
                        else Button({ composerScope.launch { runCancelEvent(eid, isEN, cancelReason, draft, ctx) } }) { Text(if (isEN) "Suspend" else "Suspendre") }
                        TextButton({
                            if (!suppressionDemandee) suppressionDemandee = true
                            else { suppressionDemandee = false; composerScope.launch { runDeleteEventPermanently(eid, onCancel, isEN, cancelReason, draft, ctx) } }
                        }) {
                            // While armed, the label becomes the confirmation prompt.
                            Text(if (suppressionDemandee) (if (isEN) "Confirm deletion" else "Confirmer la suppression") else (if (isEN) "Delete" else "Supprimer"), color = Error)
                        }
                    }
                }
            }
            item(content = Fixes.spacerItem)
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Save is always offered; Launch disappears once the draft is confirmed. Both pass
            // through soumettre.
            Button({ soumettre(onSave) }, Modifier.weight(1f)) { Text(if (isEN) "Save" else "Enregistrer") }
            if (!draft.value.isConfirmed) Button({ soumettre(onLaunch) }, Modifier.weight(1f)) { Text(if (isEN) "Launch" else "Lancer") }
        }
    }

    if (titreOuvert) {
        // remember sits inside the if, so the field is reseeded from the current title each time
        // the dialog opens. OK stores the trimmed text.
        var saisie by remember { mutableStateOf(draft.value.title) }
        AlertDialog(
            onDismissRequest = { titreOuvert = false },
            title = Fixes.titreModifierTitle,
            text = { OutlinedTextField(saisie, { saisie = it }, placeholder = Fixes.titreExemplePlaceholder, singleLine = true) },
            confirmButton = { TextButton({ draft.value = draft.value.copy(title = saisie.trim()); titreOuvert = false }, content = Fixes.okLabel) },
            dismissButton = { TextButton({ titreOuvert = false }, content = Fixes.cancelLabel) },
        )
    }
    // Confirm runs the stored action on draft.value as it is at that moment. The other button only
    // closes the dialog and leaves the date unchanged.
    imminent?.let { (minutes, action) ->
        AlertDialog(
            onDismissRequest = { imminent = null },
            title = Fixes.imminentTitle,
            text = { Text(if (isEN) "It starts in $minutes min." else "Ça commence dans $minutes min.") },
            confirmButton = { TextButton({ imminent = null; action(draft.value) }, content = Fixes.imminentConfirmerLabel) },
            dismissButton = { TextButton({ imminent = null }, content = Fixes.imminentAjusterLabel) },
        )
    }
    // Le sélecteur des invités de l'événement enregistré.
    selecteurCreation.value?.let { sel ->
        SelecteurDestinatairesDialogue(ContexteInvitation.Evenement(sel.evenementId, nouveau = sel.puisEnregistrer),
            if (isEN) "Invite" else "Inviter", { selecteurCreation.value = null })
    }
}

@Composable
private fun Puce(texte: String, choisie: Boolean, onClick: () -> Unit) {
    // Chip shared by tabs and blocs: mint text on a 15% mint fill when chosen, muted text on the
    // surface color otherwise.
    Text(
        texte, color = if (choisie) TogezerMint else OnSurfaceMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (choisie) TogezerMint.copy(alpha = 0.15f) else SurfaceDark)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    )
}
