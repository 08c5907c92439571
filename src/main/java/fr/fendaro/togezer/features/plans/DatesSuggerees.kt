/*
 * Ranks the coming days by how many band members marked themselves available, and moves a draft to
 * a chosen day. A Firestore listener keeps the band's slot documents in state, and datesSuggerees
 * turns them into chips on every recomposition. A tap hands the SuggestedDate to the caller.
 * auJour moves a draft to such a date while keeping its time of day.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.events.CreationEvenement
import fr.fendaro.togezer.features.detail.BandAvailabilityService
import fr.fendaro.togezer.model.PlanDraft
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Les jours des [jours] prochains où le plus de membres de la bande se sont dits disponibles
 * (bandAvailability/{bande}/slots/{uid} : jour → "available"), les week-ends d'abord à égalité ; au
 * plus [max], aucun jour sans personne de dispo.
 */
internal fun datesSuggerees(slots: Map<String, Map<String, String>>, depuis: Calendar, jours: Int = 14, max: Int = 3): List<SuggestedDate> {
    val libelle = SimpleDateFormat("EEE d MMM", Locale.FRANCE)
    return (0 until jours).map { i ->
        val c = (depuis.clone() as Calendar).apply { add(Calendar.DATE, i) }
        val cle = BandAvailabilityService.dayKey(c.time)
        // A member counts only when their map holds exactly "available" under this day's key. The
        // label uses French abbreviated day and month names.
        SuggestedDate(cle, libelle.format(c.time), slots.values.count { it[cle] == "available" },
            c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
    }.filter { it.availableCount > 0 }.sortedWith(compareByDescending<SuggestedDate> { it.availableCount }.thenByDescending { it.isWeekend }).take(max)
}

/** Le plan déplacé au jour [d], à la même heure, ou à celle d'un plan neuf si sa date était à fixer (la date du plan et son bloc « Quand »). */
internal fun PlanDraft.auJour(d: SuggestedDate): PlanDraft {
    val jour = d.toCalendar()
    val date = Calendar.getInstance().apply {
        // Keeps the time of day: a plan at 20:30 moved to the 19th stays at 20:30. A TBD plan
        // takes the time of a new plan instead.
        time = if (dateIsTBD) nouveauPlan().date else this@auJour.date
        set(jour.get(Calendar.YEAR), jour.get(Calendar.MONTH), jour.get(Calendar.DAY_OF_MONTH))
    }.time
    val quand = CreationEvenement.valeursQuand(date)
    // Both when-bloc values come from the same Date, so the bloc and the date field agree.
    return copy(date = date, dateIsTBD = false).updateBlocValue("when", "date", quand.getValue("date")).updateBlocValue("when", "time", quand.getValue("time"))
}

/** Les dates que la bande du plan propose, d'après ses disponibilités, en puces à toucher. */
@Composable
internal fun DatesSuggereesBande(bandeId: String, onChoix: (SuggestedDate) -> Unit) {
    var slots by remember { mutableStateOf<Map<String, Map<String, String>>>(emptyMap()) }
    DisposableEffect(bandeId) {
        val reg = FirebaseFirestore.getInstance().collection("bandAvailability").document(bandeId).collection("slots")
            .addSnapshotListener { snap, _ ->
                @Suppress("UNCHECKED_CAST")
                slots = snap?.documents?.associate { it.id to (it.data?.filterValues { v -> v is String } as? Map<String, String>).orEmpty() }.orEmpty()
            }
        PlanComposerScreenDisposable(reg)
    }
    // Recomputed from today on every recomposition; no result is remembered.
    val dates = datesSuggerees(slots, Calendar.getInstance())
    if (dates.isEmpty()) return
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        dates.forEach { d ->
            Text("📅 ${d.label} · ${d.availableCount} dispo", color = TogezerMint, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(SurfaceDark).clickable { onChoix(d) }.padding(horizontal = 10.dp, vertical = 6.dp))
        }
    }
}
