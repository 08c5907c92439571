/*
 * Building blocks for the ZenPlan wizard screen. Label helpers expose shared text lambdas from S.
 * Small click classes write a selection into MutableState, and card composables draw formats,
 * filters, places and invitees. The screen's state then flows two ways. estimateBudget sends
 * place, format and invitees to TGZxIAService and formats the answer with texteBudget.
 * createZenPlan turns the same state, through zenTrip, into a new draft document in the Firestore
 * `trips` collection and then closes the screen.
 */
package fr.fendaro.togezer.features.zen

import fr.fendaro.togezer.R
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.features.ai.TGZxIAService
import fr.fendaro.togezer.features.ai.ZenBudgetResult
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.tasks.await
import fr.fendaro.togezer.features.zen.ComposableSingletonsZenPlanFullScreenKt as S

// ── Libellés et en-têtes de l'assistant (les lambdas partagées de ComposableSingletonsZenPlanFullScreenKt) ──

@Composable internal fun TopBarTitle() = S.zenPlanTitle()
@Composable internal fun BackIcon() = S.backIcon()
/**
 * The receiver is passed through because these shared lambdas take their RowScope or LazyItemScope
 * as an argument.
 */
@Composable internal fun RowScope.SearchLabel() = S.searchButtonLabel(this)
@Composable internal fun RowScope.AddLabel() = S.addButtonLabel(this)
@Composable internal fun RowScope.BackLabel() = S.previousButtonLabel(this)
@Composable internal fun LazyItemScope.SearchingIndicator() = S.loadingIndicator(this)

/** En-tête d'une étape : 0 durée, 1 périmètre, 2 type d'expérience, 4 invités, 5 cagnotte. */
@Composable
internal fun LazyItemScope.StepTitle(step: Int) {
    // Any step not listed falls through to the pot header; for example, StepTitle(3) and
    // StepTitle(7) both show potHeader.
    val titre = when (step) { 0 -> S.durationHeader; 1 -> S.perimeterHeader; 2 -> S.experienceTypeHeader; 4 -> S.inviteHeader; else -> S.potHeader }
    titre()
}

// ── Clics des cartes ──

/** Choisit ce format (un seul à la fois). */
class ZenFormatClick(private val format: ZenFormat, private val state: MutableState<ZenFormat?>) : () -> Unit {
    /**
     * No toggle here: tapping the format that is already chosen keeps it chosen, unlike
     * ZenResultClick.
     */
    override fun invoke() { state.value = format }
}

/** Ajoute ou retire ce filtre selon qu'il était actif. */
class ZenFilterClick(private val selected: Boolean, private val filter: ZenFilter, private val state: MutableState<Set<ZenFilter>>) : () -> Unit {
    /**
     * The selected flag is taken from what the card showed when it was composed, not read again
     * from the set.
     */
    override fun invoke() { state.value = zenBasculer(state.value, filter, selected) }
}

/** Choisit ce lieu, ou le désélectionne s'il l'était. */
class ZenResultClick(private val selected: Boolean, private val result: ZenResult, private val state: MutableState<ZenResult?>) : () -> Unit {
    /**
     * A second tap on the chosen place clears the choice, so no place may be selected.
     */
    override fun invoke() { state.value = if (selected) null else result }
}

/** Filtres après un appui sur [f] : retiré s'il était actif, ajouté sinon ; l'ensemble peut rester vide. */
internal fun zenBasculer(actifs: Set<ZenFilter>, f: ZenFilter, actif: Boolean = f in actifs) = if (actif) actifs - f else actifs + f

// ── Contenus des cartes ──

/** Libellé et durée d'un format dans la langue de l'app (ZenFormat n'a que le français). */
private fun ZenFormat.textes() = when (this) {
    // Each case pairs a label resource with a duration resource; ZenFormatContent reads first as
    // the title and second as the subtitle.
    ZenFormat.DAY -> R.string.zenplan_demi_journee to R.string.zenplan_2_4h
    ZenFormat.WEEKEND -> R.string.zenplan_week_end to R.string.zenplan_1_3_nuits
    ZenFormat.WEEK -> R.string.zenplan_sejour_long to R.string.zenplan_4_7_jours
}

/** Libellé d'un filtre dans la langue de l'app : seul « Méditation » s'écrit autrement en anglais. */
@Composable
private fun ZenFilter.libelle() = if (this == ZenFilter.MEDITATION) stringResource(R.string.zenplan_meditation) else labelFR

/**
 * Emoji, then label over duration filling the remaining width, then a check mark only when
 * selected.
 */
@Composable
fun ZenFormatContent(format: ZenFormat, selected: Boolean) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(format.emoji, fontSize = 26.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(format.textes().first), color = OnBackground, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(stringResource(format.textes().second), color = OnSurfaceMuted, fontSize = 12.sp)
        }
        if (selected) Text("✓", color = TogezerMint, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ZenFilterContent(filter: ZenFilter, selected: Boolean) {
    Text("${filter.emoji} ${filter.libelle()}", color = if (selected) TogezerMint else OnSurfaceMuted, fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
}

@Composable
fun ZenResultContent(result: ZenResult, selected: Boolean) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(result.name, color = OnBackground, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // A blank vicinity hides the second line instead of leaving an empty row.
            if (result.vicinity.isNotBlank()) Text(result.vicinity, color = OnSurfaceMuted, fontSize = 11.sp)
        }
        // The rating is optional; without one, nothing is drawn in its place.
        result.rating?.let { Text("⭐ $it", color = OnSurfaceMuted, fontSize = 12.sp) }
        if (selected) Text(" ✓", color = TogezerMint, fontWeight = FontWeight.Bold)
    }
}

// ── Cartes des étapes, pour les listes de l'écran ──

@Composable
internal fun formatItem(format: ZenFormat, current: ZenFormat, onSelect: (ZenFormat) -> Unit) {
    // Only the format equal to current is highlighted, so exactly one card shows as chosen.
    val sel = format == current
    Surface(Modifier.fillMaxWidth().clickable { onSelect(format) }, shape = RoundedCornerShape(14.dp),
        color = if (sel) TogezerMint.copy(0.12f) else Color.White.copy(0.04f), border = if (sel) ButtonDefaults.outlinedButtonBorder(true) else null) {
        ZenFormatContent(format, sel)
    }
}

@Composable
internal fun filterChip(filter: ZenFilter, active: Set<ZenFilter>, onToggle: () -> Unit) {
    // Membership in active decides the highlight; the toggle itself is left to onToggle.
    val sel = filter in active
    Surface(Modifier.clickable(onClick = onToggle), shape = RoundedCornerShape(20.dp), color = if (sel) TogezerMint.copy(0.15f) else Color.White.copy(0.05f)) {
        ZenFilterContent(filter, sel)
    }
}

@Composable
internal fun resultCard(result: ZenResult, selected: ZenResult?, onSelect: (ZenResult?) -> Unit) {
    // The highlight is chosen by comparing with ==, so the comparison follows ZenResult's equals.
    val sel = selected == result
    // Tapping the highlighted card passes null, which clears the choice.
    Surface(Modifier.fillMaxWidth().clickable { onSelect(if (sel) null else result) }, shape = RoundedCornerShape(14.dp),
        color = if (sel) TogezerMint.copy(0.10f) else Color.White.copy(0.04f)) {
        ZenResultContent(result, sel)
    }
}

/** Un invité : case « inclus » et retrait ; [onChange] reçoit la liste modifiée. */
@Composable
internal fun inviteeItem(invitee: ZenInvitee, all: List<ZenInvitee>, onChange: (List<ZenInvitee>) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Matching uses identity (===), so only this exact entry is replaced with its copy even if
        // another invitee has equal fields; onChange receives a new list, and all is left
        // unchanged.
        Checkbox(invitee.included, { c -> onChange(all.map { if (it === invitee) it.copy(included = c) else it }) },
            colors = CheckboxDefaults.colors(checkedColor = TogezerMint))
        Text(invitee.name, Modifier.weight(1f), color = if (invitee.included) OnBackground else OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 14.sp)
        // Removal also matches by identity, so two invitees with the same name and uid are removed
        // one at a time.
        IconButton(onClick = { onChange(all.filter { it !== invitee }) }, modifier = Modifier.size(24.dp), content = S.removeIcon)
    }
}

// ── Budget ──

/** Nuits d'un format : demi-journée 0, week-end 2, séjour long 5. */
internal fun ZenFormat.nuits() = when (this) { ZenFormat.DAY -> 0; ZenFormat.WEEKEND -> 2; ZenFormat.WEEK -> 5 }

/** Personnes comptées : l'organisateur et les invités inclus. */
internal fun zenParticipants(invitees: List<ZenInvitee>) = 1 + invitees.count { it.included }

/** Texte de l'estimation : total, part par personne ([total], la ligne de R.string.zenplan_budget_total), détail, puis l'explication reçue. */
internal fun texteBudget(r: ZenBudgetResult, personnes: Int, total: String): String =
    String.format(total, r.totalEstimate, r.totalEstimate / personnes.coerceAtLeast(1)) + "\n" +
        "🚗 ${r.transport} € · 🛏️ ${r.accommodation} € · 🧘 ${r.activities} € · 🍽️ ${r.meals} €" +
        r.explanation.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()

/** Estime le budget du plan (lieu choisi, format, invités inclus) ; [total] la ligne du total, [indisponible] si l'estimation échoue. */
internal suspend fun estimateBudget(place: ZenResult?, format: ZenFormat, invitees: List<ZenInvitee>, indisponible: String, total: String): String {
    // The same count is used for the request and for the share per person, so the two figures
    // agree.
    val n = zenParticipants(invitees)
    // The destination is the place's vicinity if it is not blank, then the place name, then the
    // format's French label. Any exception from the service becomes null, and the caller then gets
    // the indisponible text.
    val r = runCatching { TGZxIAService.suggestZenBudget(place?.vicinity?.ifBlank { null } ?: place?.name ?: format.labelFR, format.nuits(), n, false) }.getOrNull()
    return r?.let { texteBudget(it, n, total) } ?: indisponible
}

// ── Création ──

/** Document `trips` d'un ZenPlan ; la cagnotte n'y est que si elle est activée. */
internal fun zenTrip(
    uid: String, name: String, place: ZenResult?, format: ZenFormat, invitees: List<ZenInvitee>,
    cagnotte: Boolean, titre: String, objectif: String, stripe: Boolean,
): HashMap<String, Any?> = hashMapOf<String, Any?>(
    "title" to "ZenPlan · ${place?.name ?: format.labelFR}", "format" to format.name.lowercase(),
    "placeName" to (place?.name ?: ""), "placeAddress" to (place?.vicinity ?: ""),
    "latitude" to (place?.lat ?: 0.0), "longitude" to (place?.lng ?: 0.0),
    "organizerUID" to uid, "organizerName" to name,
    "invitees" to invitees.filter { it.included }.map { mapOf("name" to it.name, "uid" to it.uid) },
    "status" to "draft", "createdAt" to Timestamp.now(),
).apply {
    // A blank title falls back to a default. The target accepts a decimal comma, so "12,5" becomes
    // 12.5, and text that does not parse becomes 0.0.
    if (cagnotte) put("cagnotte", mapOf("title" to titre.ifBlank { "Cagnotte ZenPlan" }, "targetAmount" to (objectif.replace(',', '.').toDoubleOrNull() ?: 0.0), "stripe" to stripe))
}

/** Enregistre le ZenPlan dans `trips` depuis l'état de l'écran, puis ferme. */
internal suspend fun createZenPlan(
    myUid: String, myName: String, ctx: Context, onDismiss: () -> Unit, creating: MutableState<Boolean>,
    selectedResult: MutableState<ZenResult>, format: MutableState<ZenFormat>, invitees: MutableState<List<ZenInvitee>>,
    cagnotteEnabled: MutableState<Boolean>, cagnotteTitle: MutableState<String>, cagnotteTarget: MutableState<String>, cagnotteStripe: MutableState<Boolean>,
) {
    // creating stays true while the write is pending, and finally resets it even when add throws.
    creating.value = true
    try {
        FirebaseFirestore.getInstance().collection("trips").add(zenTrip(myUid, myName, selectedResult.value, format.value, invitees.value,
            cagnotteEnabled.value, cagnotteTitle.value, cagnotteTarget.value, cagnotteStripe.value)).await()
        // The toast comes after await, so it appears only once Firestore has accepted the
        // document; if the write fails, the exception propagates and onDismiss is not reached.
        Toast.makeText(ctx, ctx.getString(R.string.zenplan_cree), Toast.LENGTH_SHORT).show()
    } finally {
        creating.value = false
    }
    onDismiss()
}
