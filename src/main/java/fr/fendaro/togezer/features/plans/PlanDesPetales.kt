/*
 * Turns the four petal choices into a draft for the composer. planDesPetales starts from
 * nouveauPlan on a clone of the clock, then overrides title, theme, band, place and date.
 * dateDuPetale maps a When option to a time on a copy of the Calendar, so the caller's value never
 * changes.
 */
package fr.fendaro.togezer.features.plans

import fr.fendaro.togezer.data.events.CreationEvenement
import fr.fendaro.togezer.features.petals.Petal
import fr.fendaro.togezer.features.petals.PetalOption
import fr.fendaro.togezer.model.PlanBlocInstance
import fr.fendaro.togezer.model.PlanDraft
import java.util.Calendar

/** La date d'une option « Quand » des pétales ; null pour une option inconnue. */
internal fun dateDuPetale(id: String?, maintenant: Calendar): java.util.Date? {
    // Minutes, seconds and milliseconds are zeroed, so every option lands on the full hour.
    val c = (maintenant.clone() as Calendar).apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    when (id) {
        "midi" -> c.set(Calendar.HOUR_OF_DAY, 12)
        "soir" -> c.set(Calendar.HOUR_OF_DAY, 19)
        "nuit" -> c.set(Calendar.HOUR_OF_DAY, 22)
        "demain-midi" -> { c.add(Calendar.DAY_OF_YEAR, 1); c.set(Calendar.HOUR_OF_DAY, 12) }
        "demain-soir" -> { c.add(Calendar.DAY_OF_YEAR, 1); c.set(Calendar.HOUR_OF_DAY, 19) }
        // Ce week-end : le samedi qui vient (aujourd'hui si on est samedi), à 19 h.
        "we" -> {
            // Advances at most six days; on a Wednesday it moves three days ahead to Saturday.
            while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) c.add(Calendar.DAY_OF_YEAR, 1)
            c.set(Calendar.HOUR_OF_DAY, 19)
        }
        else -> return null
    }
    return c.time
}

/** Le brouillon que donnent les 4 pétales : la bande (Qui), le thème (Quoi), la date (Quand), le lieu (Où). */
internal fun planDesPetales(selections: Map<Petal, PetalOption>, maintenant: Calendar = Calendar.getInstance()): PlanDraft =
    nouveauPlan(maintenant.clone() as Calendar).let { d ->
        val quoi = selections[Petal.WHAT]
        val ou = selections[Petal.WHERE]?.label.orEmpty()
        // A missing When petal, or an id dateDuPetale does not know, keeps nouveauPlan's tomorrow
        // 19:00.
        val date = dateDuPetale(selections[Petal.WHEN]?.id, maintenant) ?: d.date
        d.copy(
            title = quoi?.label.orEmpty(), theme = quoi?.id, bandeID = selections[Petal.WHO]?.id,
            placeName = ou, date = date,
            blocs = d.blocs.map {
                when {
                    // The when bloc is rebuilt from the final date so its values agree with
                    // draft.date. A non-blank place goes into the location bloc under "name".
                    it.id == "when" -> PlanBlocInstance("when", CreationEvenement.valeursQuand(date))
                    it.id == "location" && ou.isNotBlank() -> it.copy(values = it.values + ("name" to ou))
                    else -> it
                }
            },
        )
    }
