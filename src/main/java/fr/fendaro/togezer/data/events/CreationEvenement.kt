package fr.fendaro.togezer.data.events

import fr.fendaro.togezer.model.PlanDraft
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Calculs purs derrière l'écran « Créer un plan » — date passée, imminente, champs bloquants.
 */
object CreationEvenement {

    /** En deçà de cet écart, une date à venir est annoncée comme imminente. */
    const val HORIZON_IMMINENT_MS: Long = 60L * 60 * 1000

    /** Jusqu'à 60 s dans le passé, une date reste acceptée. */
    const val TOLERANCE_PASSEE_MS: Long = 60L * 1000

    /**
     * Verdict sur la date du plan : acceptée, passée (bloquante) ou imminente
     * (avec le nombre de minutes restantes, au moins 1).
     */
    fun verdictDate(
        date: Date,
        dateADefinir: Boolean = false,
        aControler: Boolean = true,
        dateParDefaut: Boolean = false,
        maintenant: Long = System.currentTimeMillis(),
    ): VerdictDate {
        // A date still to be defined, or one that need not be checked, is never blocking.
        if (!aControler || dateADefinir) return VerdictDate.Ok
        // A positive gap means the date is in the future.
        val d = date.time - maintenant
        return when {
            // Une date par défaut déjà passée ne bloque pas : elle est signalée comme imminente.
            d < -TOLERANCE_PASSEE_MS -> if (dateParDefaut) VerdictDate.Imminente(1) else VerdictDate.Passee
            // Minutes arrondies au supérieur, au moins 1 (floorDiv pour les écarts négatifs).
            d < HORIZON_IMMINENT_MS -> {
                // This is a ceiling on minutes. For example, 90_000 ms gives 149_999 / 60_000 = 2.
                // Within the tolerance, -30_000 ms gives 0, which maxOf raises to 1.
                val minutes = java.lang.Math.floorDiv(d + 59_999L, 60_000L).toInt()
                VerdictDate.Imminente(maxOf(1, minutes))
            }
            else -> VerdictDate.Ok
        }
    }

    /**
     * La date doit-elle être contrôlée ? En création : toujours. En édition :
     * seulement si elle a bougé d'au moins une minute.
     */
    fun dateAControler(creation: Boolean, dateInitiale: Date, date: Date): Boolean =
        creation || abs(date.time - dateInitiale.time) >= TOLERANCE_PASSEE_MS

    /** Les champs qui empêchent encore l'envoi. */
    fun champsBloquants(
        titre: String,
        lieu: String = "",
        destination: String? = null,
        verdict: VerdictDate = VerdictDate.Ok,
        lieuRequis: Boolean = true,
    ): List<ChampCreation> = buildList {
        // The order of these checks sets the order of the returned fields.
        if (titre.isBlank()) add(ChampCreation.TITRE)
        // Une destination renseignée tient lieu de lieu.
        if (lieuRequis && lieu.isBlank() && destination.isNullOrBlank()) add(ChampCreation.LIEU)
        if (verdict == VerdictDate.Passee) add(ChampCreation.DATE)
    }

    /**
     * La ligne « qui » des listes de plans : le nom de la bande (avec l'effectif s'il y a
     * d'autres participants), sinon les prénoms des autres, deux au plus, puis un compte.
     */
    fun ligneQui(
        bande: String?,
        autres: List<String>,
        moi: String,
        autresMot: String,
    ): String {
        val nomBande = bande?.takeIf { it.isNotBlank() }
        return if (nomBande != null) {
            // The count includes me, so two other participants show as "(3)".
            if (autres.isEmpty()) "$moi · $nomBande" else "$moi · $nomBande (${autres.size + 1})"
        } else {
            val prenoms = autres.map { nom ->
                // Premier mot du nom, ou le nom tel quel à défaut.
                nom.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotEmpty() } ?: nom
            }
            when {
                // With no other participant, only my own name is shown.
                prenoms.isEmpty() -> moi
                prenoms.size <= 2 -> (listOf(moi) + prenoms).joinToString(", ")
                else -> (listOf(moi) + prenoms.take(2)).joinToString(", ") + " + ${prenoms.size - 2} $autresMot"
            }
        }
    }

    /**
     * Les noms des participants hors organisateur et hors moi ; à défaut de nom, le
     * `contact`, sinon une chaîne vide.
     */
    fun autresParticipants(participants: List<Map<String, Any?>>, moi: String?): List<String> =
        participants
            .filter { it["isOrganizer"] != true && (moi == null || it["firebaseUID"] != moi) }
            .map { (it["name"] as? String)?.takeIf { n -> n.isNotBlank() } ?: (it["contact"] as? String) ?: "" }

    /**
     * Les valeurs `date` (`yyyy-MM-dd`) et `time` (`HH:mm`, 24 h) du formulaire tirées
     * d'un moment.
     */
    fun valeursQuand(date: Date): Map<String, String> {
        // The default time zone applies here and in dateDepuisQuand, so converting there and back
        // keeps the same local time.
        val cal = Calendar.getInstance().apply { time = date }
        val d = "%04d-%02d-%02d".format(
            Locale.ROOT,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
        // Locale.ROOT keeps the digits ASCII whatever the device language is.
        val t = "%02d:%02d".format(Locale.ROOT, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        return mapOf("date" to d, "time" to t)
    }

    /**
     * L'inverse de [valeursQuand]. `date` accepte `yyyy-MM-dd` et `d/M/yyyy` ; `time`
     * accepte `HH:mm` et `14h00`. Les secondes et millisecondes sont remises à zéro.
     * Aucun champ reconnu, ou date ou heure hors bornes → `repli` inchangé.
     */
    fun dateDepuisQuand(valeurs: Map<String, String>, repli: Date): Date {
        val d = valeurs["date"]?.trim().orEmpty()
        val t = valeurs["time"]?.trim().orEmpty()
        // The slash form is reordered into (year, month, day), so a single destructuring below
        // handles both date formats.
        val iso = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(d)?.destructured?.let { (a, m, j) -> Triple(a, m, j) }
        val slash = Regex("""^(\d{1,2})/(\d{1,2})/(\d{4})$""").find(d)?.destructured?.let { (j, m, a) -> Triple(a, m, j) }
        val partiesDate = iso ?: slash
        // The hour may have one or two digits, with ':' or 'h' as separator: "9:05" gives (9, 5)
        // and "14h00" gives (14, 0).
        val partiesHeure = Regex("""^(\d{1,2})[:h](\d{2})$""").find(t)?.destructured
            ?.let { (hh, mm) -> hh.toInt() to mm.toInt() }
        // If neither field matches, the fallback is returned as is, keeping its seconds and
        // milliseconds.
        if (partiesDate == null && partiesHeure == null) return repli
        // Fields that were not supplied keep the fallback's values. Only seconds and milliseconds
        // are cleared.
        val cal = Calendar.getInstance().apply { time = repli; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        partiesDate?.let { (a, m, j) ->
            val (an, mo, jo) = Triple(a.toInt(), m.toInt(), j.toInt())
            // Any early return drops the partly filled calendar, so the fallback is never returned
            // half changed.
            if (mo !in 1..12 || jo !in 1..31) return repli
            cal.set(an, mo - 1, jo)
        }
        partiesHeure?.let { (hh, mm) ->
            if (hh !in 0..23 || mm !in 0..59) return repli
            cal.set(Calendar.HOUR_OF_DAY, hh); cal.set(Calendar.MINUTE, mm)
        }
        return cal.time
    }

    /** Reporte les valeurs du formulaire d'un bloc sur le [PlanDraft]. */
    fun reporterBloc(draft: PlanDraft, blocId: String, valeurs: Map<String, String>): PlanDraft = when (blocId) {
        "when" -> draft.copy(date = dateDepuisQuand(valeurs, draft.date))
        "destination" -> draft.copy(destination = valeurs["name"]?.trim()?.takeIf { it.isNotEmpty() })
        "location" -> draft.copy(
            placeName = valeurs["name"]?.trim().orEmpty(),
            placeAddress = valeurs["address"]?.trim()?.takeIf { it.isNotEmpty() },
            placeLatitude = null, placeLongitude = null,
        )
        else -> draft
    }
}
