// Stand-in for the app's backend server: the routes that would need a language or vision model
// (AI assistants, brain, agent, compass, personality, social DNA, translation, image generation).
// No served package can do that work, so each answers a plain reply in the shape its caller
// parses, built from the request it got (the user's words, the band's data the server keeps).
// Hotel, flight and car search (the plan composer's blocs) answer offers made from the request: the
// destination, dates, guests, airports and pickup point asked for, priced by nights, days and
// travellers; the events search answers three events of the kind and city asked. Gift cards list
// their brands and refuse every issue (a payment service); the zen places search answers three places
// of the kinds asked around the destination typed, else the point. The affiliate offers relay answers 503: that service can't
// be reached from here.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import stubs.geocodage.GeocodeurStandIn
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.roundToInt

object RoutesIA {

    private val d get() = BackendStub.donnees

    // ------------------------------------------------------------------ text helpers

    /** A stable small number from a text, so the same request gets the same reply. */
    private fun graine(t: String) = abs(t.hashCode())
    private fun <T> choix(t: String, l: List<T>): T = l[graine(t) % l.size]
    private fun court(t: String, n: Int = 12) = t.trim().split(Regex("\\s+")).take(n).joinToString(" ")
    private fun motsCles(t: String) = Regles.nom(t).split(' ').filter { it.length > 3 && it !in VIDES }.distinct()
    private val VIDES = setOf("avec", "pour", "dans", "mais", "nous", "vous", "elle", "sont", "cette", "faire", "quoi", "comment", "une", "des")

    private val LIEU = Regex("(?:\\bà|\\bau|\\baux|\\bchez|\\bvers|\\bin|\\bat)\\s+([A-ZÉÈÀ][\\p{L}'-]+(?:[ -][A-ZÉÈÀ][\\p{L}'-]+)*)")
    private fun lieu(t: String) = LIEU.find(t)?.groupValues?.get(1)

    private val JOURS = mapOf("lundi" to DayOfWeek.MONDAY, "mardi" to DayOfWeek.TUESDAY, "mercredi" to DayOfWeek.WEDNESDAY,
        "jeudi" to DayOfWeek.THURSDAY, "vendredi" to DayOfWeek.FRIDAY, "samedi" to DayOfWeek.SATURDAY, "dimanche" to DayOfWeek.SUNDAY)

    /** Date and time said in French words ("samedi soir", "demain 20h30"), from [maintenant]. */
    private fun quand(t: String, maintenant: LocalDateTime = LocalDateTime.now()): LocalDateTime? {
        val n = Regles.nom(t)
        val jour: LocalDate? = when {
            "apres demain" in n -> maintenant.toLocalDate().plusDays(2)
            "demain" in n -> maintenant.toLocalDate().plusDays(1)
            "aujourd" in n || "ce soir" in n -> maintenant.toLocalDate()
            else -> JOURS.entries.firstOrNull { Regex("\\b${it.key}\\b").containsMatchIn(n) }
                ?.let { maintenant.toLocalDate().with(TemporalAdjusters.next(it.value)) }
        }
        val h = Regex("\\b(\\d{1,2})\\s*[h:]\\s*(\\d{2})?").find(t)?.let { it.groupValues[1].toInt().coerceIn(0, 23) to (it.groupValues[2].toIntOrNull() ?: 0) }
            ?: when { "soir" in n -> 20 to 0; "midi" in n -> 12 to 30; "matin" in n -> 10 to 0; "aprem" in n || "apres midi" in n -> 15 to 0; else -> null }
        if (jour == null && h == null) return null
        return (jour ?: maintenant.toLocalDate()).atTime(h?.first ?: 19, h?.second ?: 0)
    }

    private val CATEGORIES = mapOf(
        "resto" to listOf("resto", "restaurant", "diner", "dejeuner", "brunch", "pizza", "manger", "bouffe"),
        "bar" to listOf("bar", "verre", "apero", "biere", "cocktail"),
        "sport" to listOf("foot", "sport", "velo", "rando", "course", "escalade", "tennis", "match"),
        "culture" to listOf("cine", "cinema", "expo", "musee", "concert", "theatre", "spectacle"),
        "voyage" to listOf("voyage", "week", "virée", "viree", "vacances", "train", "avion"),
        "soiree" to listOf("soiree", "fete", "anniv", "anniversaire", "danse", "boite"),
    )
    private fun categorie(t: String) = Regles.nom(t).split(' ').let { m -> CATEGORIES.entries.firstOrNull { e -> e.value.any { it in m } }?.key } ?: "sortie"

    private val POSITIFS = setOf("super", "genial", "top", "trop", "bien", "cool", "adore", "love", "merci", "bravo", "magnifique", "content")
    private val NEGATIFS = setOf("nul", "triste", "pluie", "marre", "deteste", "horrible", "fatigue", "retard", "annule", "dommage")
    private fun sentiment(t: String) = Regles.nom(t).split(' ').let { m -> m.count { it in POSITIFS } - m.count { it in NEGATIFS } }
        .let { if (it > 0) "positive" else if (it < 0) "negative" else "neutral" }

    private fun texteReponse(t: String) = obj("result" to t, "text" to t, "response" to t, "reply" to t)

    // ------------------------------------------------------------------ image helpers

    private fun png(img: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    /** A poster: a colour field from the title, with the title and a line written on it. */
    private fun affiche(titre: String, ligne: String): String {
        val img = BufferedImage(720, 1080, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val teinte = (graine(titre) % 360) / 360f
        g.paint = java.awt.GradientPaint(0f, 0f, Color.getHSBColor(teinte, 0.6f, 0.9f), 0f, 1080f, Color.getHSBColor(teinte + 0.15f, 0.8f, 0.35f))
        g.fillRect(0, 0, 720, 1080)
        runCatching {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = Color.WHITE
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 56)
            titre.split(' ').fold(mutableListOf("")) { acc, m ->
                if ((acc.last() + " " + m).trim().length > 18 && acc.last().isNotEmpty()) acc.add(m) else acc[acc.lastIndex] = (acc.last() + " " + m).trim(); acc
            }.take(6).forEachIndexed { i, l -> g.drawString(l.take(22), 48, 420 + i * 70) }
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, 30)
            g.drawString(ligne.take(40), 48, 900)
        }
        g.dispose()
        return d.fichier("image/png", png(img))
    }

    /** Applies a simple filter to the photo, by style name (the nearest a stand-in can do). */
    private fun filtre(base64: String?, style: String): String {
        val octets = runCatching { Base64.getDecoder().decode(base64!!.substringAfter("base64,").trim()) }.getOrNull() ?: refus(400, "image_illisible")
        val src = runCatching { ImageIO.read(octets.inputStream()) }.getOrNull() ?: refus(400, "image_illisible")
        val img = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        val s = style.lowercase()
        for (y in 0 until src.height) for (x in 0 until src.width) {
            val c = Color(src.getRGB(x, y))
            val gris = (c.red * 0.3 + c.green * 0.59 + c.blue * 0.11).toInt()
            val r = when {
                "sepia" in s || "vintage" in s || "retro" in s -> Color((gris + 40).coerceAtMost(255), (gris + 20).coerceAtMost(255), gris)
                "noir" in s || "sketch" in s || "crayon" in s || "manga" in s -> Color(gris, gris, gris)
                "remove" in s -> c
                "enhance" in s -> Color((c.red * 1.1).toInt().coerceAtMost(255), (c.green * 1.1).toInt().coerceAtMost(255), (c.blue * 1.1).toInt().coerceAtMost(255))
                else -> Color(c.red / 64 * 64 + 32, c.green / 64 * 64 + 32, c.blue / 64 * 64 + 32) // posterised
            }
            img.setRGB(x, y, r.rgb)
        }
        return d.fichier("image/png", png(img))
    }

    /** The photos side by side in a grid, as a montage. */
    private fun mosaique(images: List<String>): String {
        val srcs = images.map { b -> runCatching { ImageIO.read(Base64.getDecoder().decode(b.substringAfter("base64,").trim()).inputStream()) }.getOrNull() ?: refus(400, "image_illisible") }
        val cols = kotlin.math.ceil(kotlin.math.sqrt(srcs.size.toDouble())).toInt(); val rows = (srcs.size + cols - 1) / cols; val c = 240
        val img = BufferedImage(cols * c, rows * c, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        srcs.forEachIndexed { i, src -> g.drawImage(src, (i % cols) * c, (i / cols) * c, c, c, null) }
        g.dispose()
        return d.fichier("image/png", png(img))
    }

    private fun urlImage(u: String) = obj("imageURL" to u, "imageUrl" to u, "url" to u, "outputUrl" to u, "ok" to true)

    // ------------------------------------------------------------------ routes

    fun declarer(s: BackendStub) = with(s) {
        ia(); cerveau(); tiers()
    }

    private fun BackendStub.ia() {
        route("POST", "/api/ai/allergy-detect") {
            val menu = Regles.nom(s("menuText") ?: refus(400, "menu_manquant"))
            val lexique = mapOf("gluten" to listOf("ble", "pain", "pate", "pates", "farine", "gluten", "biere"), "lait" to listOf("lait", "creme", "fromage", "beurre"),
                "oeuf" to listOf("oeuf", "oeufs", "mayonnaise"), "arachide" to listOf("arachide", "cacahuete"), "fruits a coque" to listOf("noix", "noisette", "amande", "pistache"),
                "poisson" to listOf("poisson", "saumon", "thon", "cabillaud"), "crustaces" to listOf("crevette", "crabe", "homard", "crustace"),
                "soja" to listOf("soja", "tofu"), "sesame" to listOf("sesame"), "moutarde" to listOf("moutarde"), "celeri" to listOf("celeri"))
            val mots = menu.split(' ').toSet()
            val trouves = lexique.filter { (_, l) -> l.any { it in mots } }.keys
            val allergies = corps.optJSONArray("memberAllergies").chaines()
            obj("detectedAllergens" to trouves, "warnings" to allergies.filter { a -> trouves.any { Regles.nom(a).contains(it) || it.contains(Regles.nom(a)) } }
                .map { "Attention : le menu semble contenir « $it »" }, "safeFor" to allergies.filter { a -> trouves.none { Regles.nom(a).contains(it) || it.contains(Regles.nom(a)) } })
        }
        route("POST", "/api/ai/chronicle") {
            val titre = s("eventTitle") ?: "la sortie"
            val photos = corps.optInt("photoCount")
            obj("narrativeFR" to "Souvenir de « $titre » : $photos photo(s) pour raconter ce moment ensemble.",
                "narrativeEN" to "Remember “$titre”: $photos photo(s) to tell the story of this moment together.",
                "shareCaption" to "$titre ✨ #Togezer")
        }
        // Anthropic-format proxy used to rewrite a text: the stand-in tidies the text it was given.
        route("POST", "/api/ai/claude/v1/messages") {
            val prompt = corps.optJSONArray("messages").objets().lastOrNull { it.optString("role") == "user" }?.optString("content") ?: refus(400, "messages_manquants")
            val texte = prompt.substringAfter("\"\"\"", prompt).substringBeforeLast("\"\"\"").replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\")
            val ton = Regex("ton \\\\?\"([^\"\\\\]+)").find(prompt)?.groupValues?.get(1)
            // Only the last user message is read: model and max_tokens are ignored, with no check
            // that they are present, and the reply has no model, usage or stop_sequence fields,
            // which Anthropic's Messages API always returns.
            obj("id" to "msg_${d.id()}", "type" to "message", "role" to "assistant",
                "content" to listOf(obj("type" to "text", "text" to reecrire(texte, ton))), "stop_reason" to "end_turn")
        }
        route("POST", "/api/ai/coloc-analysis") {
            val noms = corps.optJSONArray("memberNames").chaines()
            val depenses = corps.optJSONArray("expenses").objets()
            val paye = noms.associateWith { 0.0 }.toMutableMap()
            for (e in depenses) {
                val qui = listOf("paidBy", "payer", "by", "name", "member").firstNotNullOfOrNull { e.chaine(it) } ?: continue
                // The flatshare stores an expense as a negative amount: what was paid is its size.
                paye[qui] = (paye[qui] ?: 0.0) + listOf("amount", "montant", "price").firstNotNullOfOrNull { k -> e.optDouble(k).takeIf { !it.isNaN() } }.let { abs(it ?: 0.0) }
            }
            val total = paye.values.sum(); val part = if (paye.isEmpty()) 0.0 else total / paye.size
            val soldes = paye.mapValues { it.value - part }
            val imbalances = soldes.filter { abs(it.value) >= 1 }.map { (n, s) -> "$n a ${if (s > 0) "avancé" else "à rendre"} ${"%.2f".format(abs(s))} €" }
            val creanciers = soldes.filter { it.value > 0.5 }.toMutableMap(); val suggestions = ArrayList<String>()
            for ((n, s) in soldes.filter { it.value < -0.5 }) {
                var reste = -s
                for (c in creanciers.keys.toList()) { if (reste < 0.5) break
                    val m = minOf(reste, creanciers[c]!!); if (m < 0.5) continue
                    suggestions += "$n verse ${"%.2f".format(m)} € à $c"; creanciers[c] = creanciers[c]!! - m; reste -= m }
            }
            obj("summary" to "${"%.2f".format(total)} € dépensés à ${paye.size}, soit ${"%.2f".format(part)} € chacun.", "imbalances" to imbalances, "suggestions" to suggestions)
        }
        // Photo curation: the photos of the event's story moments, kept as the curated album.
        route("POST", "/api/ai/curate-photos") {
            val ev = s("eventId") ?: refus(400, "eventId_manquant")
            val photos = d.liste("moments/$ev").filter { it.optString("type") == "photo" }
            val album = obj("albumTitle" to (if (photos.isEmpty()) "Aucune photo pour l'instant" else "${photos.size} photo(s) de ${photos.map { it.optString("authorName") }.distinct().joinToString(", ")}"),
                "photos" to photos.map { obj("url" to it.optString("content"), "author" to it.optString("authorName"), "caption" to it.optString("caption")) },
                "count" to photos.size, "totalPhotos" to photos.size)
            d.fiches["curated/$ev"] = album
            // Kept where the curator screen reads it back: events/{ev}/curated/album.
            d.ecrire("events/$ev/curated/album", enKotlin(album) as Map<String, Any?>)
            obj("ok" to true, "eventId" to ev, "curated" to album)
        }
        route("GET", "/api/ai/curated/{ev}") {
            obj("ok" to true, "eventId" to v("ev"), "curated" to (d.fiches["curated/${v("ev")}"] ?: refus(404, "pas_encore_curee")))
        }
        route("POST", "/api/ai/event-description") {
            val titre = s("title") ?: refus(400, "titre_manquant")
            val qui = corps.opt("participants")?.let { p -> (p as? JSONArray)?.chaines()?.joinToString(", ") ?: p.toString() }?.takeIf { it.isNotBlank() && it != "null" }
            obj("description" to listOfNotNull("« $titre »", s("date")?.let { "le $it" }, s("place")?.let { "à $it" }, qui?.let { "avec $it" }).joinToString(" ") + ". On compte sur vous !",
                "suggestedTheme" to categorie(titre))
        }
        route("POST", "/api/ai/family-role") {
            val prenom = s("firstName") ?: refus(400, "prenom_manquant")
            obj("role" to "adult", "confidence" to 0.0, "reason" to "Le prénom « $prenom » seul ne dit rien de l'âge : adulte par défaut.")
        }
        route("POST", "/api/ai/generate-poster") {
            val titre = s("title") ?: refus(400, "titre_manquant")
            urlImage(affiche(titre, s("theme") ?: "Togezer"))
        }
        route("POST", "/api/ai/photo-montage") {
            val images = corps.optJSONArray("photos").chaines()
            if (images.isNotEmpty()) return@route urlImage(mosaique(images))
            val n = corps.optInt("photoCount")
            urlImage(affiche("Montage de $n photo${if (n > 1) "s" else ""}", java.time.LocalDate.now().toString()))
        }
        route("POST", "/api/ai/ghost") {
            val nom = s("ghostName") ?: refus(400, "nom_manquant"); val jours = corps.optInt("daysSince"); val bande = s("bandName") ?: "la bande"
            obj("suggestionFR" to "$nom n'a pas donné signe de vie dans $bande depuis $jours jours : un petit message ?",
                "suggestionEN" to "$nom has been quiet in $bande for $jours days: send a message?",
                "planIdeaFR" to "Proposer à $nom ${s("lastActivity")?.let { "de refaire « $it »" } ?: "un verre cette semaine"}",
                "planIdeaEN" to "Invite $nom ${s("lastActivity")?.let { "to do “$it” again" } ?: "for a drink this week"}")
        }
        route("POST", "/api/ai/inbox-summary") {
            val msgs = corps.optJSONArray("messages").objets()
            val textes = msgs.map { m -> listOf("text", "body", "content", "message").firstNotNullOfOrNull { m.chaine(it) } ?: "" }
            val urgents = textes.filter { t -> Regles.nom(t).let { "urgent" in it || "vite" in it || "asap" in it } }
            val questions = msgs.zip(textes).filter { it.second.contains('?') }
                .map { (m, t) -> "Répondre à ${listOf("from", "fromName", "author", "name").firstNotNullOfOrNull { m.chaine(it) } ?: "un message"} : ${court(t, 8)}" }
            obj("summary" to "${msgs.size} message(s)" + (motsCles(textes.joinToString(" ")).take(4).takeIf { it.isNotEmpty() }?.let { ", il y est question de ${it.joinToString(", ")}" } ?: "") + ".",
                "urgentCount" to urgents.size, "actionNeeded" to questions)
        }
        route("POST", "/api/ai/menu-scanner") {
            // A photo can't be read here (no vision model): the reply says what was received.
            s("imageBase64")?.let { return@route texteReponse("Photo du menu reçue (${it.length * 3 / 4 / 1024} Ko) : la lecture d'une image demande le service d'IA.") }
            texteReponse(mots().takeIf { it.isNotBlank() }?.let { "Menu lu : ${court(it, 30)}" } ?: "Aucune photo ni texte de menu n'a été reçu.")
        }
        route("POST", "/api/ai/vibe-matchmaker") {
            val ev = s("eventId") ?: refus(400, "eventId_manquant")
            val e = d.fiches["evenement/$ev"]
            texteReponse(e?.let { "« ${it.optString("title")} » : ${it.optJSONArray("membres").chaines().joinToString(", ") { u -> d.nomDe(u) }} y vont déjà." }
                ?: "Personne n'a encore répondu pour ce plan.")
        }
        route("POST", "/api/ai/perfect-plan") {
            val bande = s("bandName") ?: refus(400, "bande_manquante"); val n = corps.optInt("count")
            val idee = choix(bande, listOf("un pique-nique au parc", "un resto partagé", "une soirée jeux", "une balade suivie d'un apéro"))
            obj("title" to "$bande — $idee", "plan" to "Pour ${s("members") ?: "la bande"} ($n), $idee ce week-end.", "suggestion" to idee, "place" to "")
        }
        route("POST", "/api/ai/planner") {
            val msg = s("message") ?: refus(400, "message_manquant")
            val date = quand(msg); val ou = lieu(msg); val cat = categorie(msg)
            val plan = if (date != null || ou != null) obj("title" to court(msg, 6).replaceFirstChar { it.uppercase() }, "date" to (date?.toString() ?: ""),
                "place" to (ou ?: ""), "description" to msg, "type" to if (cat == "voyage") "trip" else "event") else null
            obj("response" to if (plan != null) "Je te propose « ${plan.getString("title")} »" + (ou?.let { " à $it" } ?: "") + (date?.let { " le ${it.toLocalDate()} à ${it.toLocalTime()}" } ?: "") + ". On le crée ?"
                else "Dis-moi quand et où pour « ${court(msg, 8)} », et je prépare le plan.", "plan" to plan)
        }
        route("POST", "/api/ai/playlist") {
            val ambiance = listOfNotNull(s("mood"), s("genre"), s("eventTitle")).joinToString(" · ").ifBlank { refus(400, "ambiance_manquante") }
            val pistes = (1..8).map { i -> obj("title" to "${ambiance.substringBefore(" · ").replaceFirstChar { it.uppercase() }} #$i", "artist" to "Sélection ${s("genre") ?: "variée"}",
                "emoji" to choix("$ambiance$i", listOf("🎵", "🎶", "🔥", "💃", "🎸")), "energy" to listOf("low", "medium", "high")[(i + graine(ambiance)) % 3]) }
            obj("playlist" to pistes, "tracks" to pistes, "title" to ambiance)
        }
        route("POST", "/api/ai/pulse-analyze") {
            val t = s("text") ?: refus(400, "texte_manquant")
            obj("category" to categorie(t), "sentiment" to sentiment(t), "hashtags" to motsCles(t).take(3).map { "#$it" }, "location" to (lieu(t) ?: ""))
        }
        route("POST", "/api/ai/recommendations") {
            val msg = s("message") ?: refus(400, "message_manquant")
            obj("response" to "Pour « ${court(msg, 10)} » (${s("intent") ?: "général"}) : cherche ${categorie(msg).let { if (it == "sortie") "une sortie" else "côté $it" }}" +
                (lieu(msg)?.let { " vers $it" } ?: " près de chez toi") + " dans l'onglet Carte, et propose-le à ta bande.")
        }
        // TGZ Voice: the assistant's answer to what was said or typed.
        route("POST", "/api/voice/ask") {
            val msg = s("message") ?: refus(400, "message_manquant")
            val r = "Pour « ${court(msg, 10)} » : cherche ${categorie(msg).let { if (it == "sortie") "une sortie" else "côté $it" }}" +
                (lieu(msg)?.let { " vers $it" } ?: " près de chez toi") + ", et propose-le à ta bande."
            obj("response" to r, "reply" to r)
        }
        route("POST", "/api/ai/rephrase") { obj("result" to reecrire(s("text") ?: refus(400, "texte_manquant"), s("tone"))) }
        route("POST", "/api/ai/rewind") {
            val bande = s("bandName") ?: "la bande"; val m = corps.optJSONObject("metadata")
            val titre = m?.chaine("lastEventTitle") ?: m?.chaine("eventTitle")
            obj("messageFR" to (s("messageFR") ?: "Souvenir de $bande"), "messageEN" to "A look back at $bande",
                "detailFR" to (titre?.let { "Dernier plan : « $it »" + (m.chaine("daysSince")?.let { j -> ", il y a $j jours" } ?: "") } ?: "Pas encore de plan partagé."),
                "detailEN" to (titre?.let { "Last plan: “$it”" } ?: "No shared plan yet."))
        }
        route("POST", "/api/ai/style-transfer") { urlImage(filtre(s("imageBase64"), s("style") ?: "")) }
        route("POST", "/api/ai/suggest-plan") {
            val t = s("description") ?: refus(400, "description_manquante")
            obj("suggestion" to "Plan ${categorie(t)}" + (lieu(t)?.let { " à $it" } ?: "") + (quand(t)?.let { " le ${it.toLocalDate()} à ${it.toLocalTime()}" } ?: "") + " : ${court(t, 15)}")
        }
        route("POST", "/api/ai/zen-budget") {
            val nuits = corps.optInt("nights", 1).coerceAtLeast(0); val n = corps.optInt("participants", 1).coerceAtLeast(1)
            val enfants = corps.optBoolean("withChildren")
            val transport = 60 * n; val logement = nuits * 35 * n; val activites = (nuits + 1) * 20 * n; val repas = (nuits + 1) * (if (enfants) 25 else 30) * n
            obj("totalEstimate" to transport + logement + activites + repas, "transport" to transport, "accommodation" to logement,
                "activities" to activites, "meals" to repas,
                "explanation" to "Estimation pour ${s("destination") ?: "la destination"} : $n personne(s), $nuits nuit(s), sur des prix moyens (transport 60 €, nuit 35 €, activités 20 €/jour, repas ${if (enfants) 25 else 30} €/jour par personne).")
        }
        route("POST", "/api/translate/message") {
            val t = s("text") ?: refus(400, "texte_manquant"); val l = s("toLang") ?: refus(400, "langue_manquante")
            obj("translated" to "[$l] $t", "toLang" to l)
        }
        route("POST", "/api/memory/generate-recap") {
            val p = s("prompt") ?: refus(400, "prompt_manquant")
            obj("recap" to "Ce qu'on retient : ${motsCles(p).take(6).joinToString(", ").ifBlank { court(p, 12) }}.")
        }
        route("POST", "/api/bands/parse-voice") {
            val t = s("transcript") ?: refus(400, "transcript_manquant")
            val nom = Regex("(?i)(?:appel[ée]e?|nomm[ée]e?|bande)\\s+(?:la |les |le )?([\\p{L}0-9' -]{2,30}?)(?:\\s+(?:avec|pour|qui)\\b|[,.]|$)").find(t)?.groupValues?.get(1)?.trim()
                ?: court(t, 3)
            obj("bandName" to nom.replaceFirstChar { it.uppercase() }, "emoji" to mapOf("sport" to "⚽", "resto" to "🍕", "bar" to "🍻", "culture" to "🎭", "voyage" to "✈️", "soiree" to "🎉")[categorie(t)],
                "description" to t.trim())
        }
        route("POST", "/api/experiences/suggest") {
            val dest = s("destination") ?: refus(400, "destination_manquante"); val n = corps.optInt("memberCount", 1)
            obj("suggestions" to listOf("Visite à pied de $dest" to "culture", "Table partagée à $dest" to "gastronomie", "Activité de plein air autour de $dest" to "nature")
                .mapIndexed { i, (t, c) -> obj("title" to t, "description" to "Pour $n personne(s)", "category" to c, "price" to 15.0 * (i + 1), "url" to "") })
        }
        route("POST", "/api/split/parse-bill") {
            s("imageBase64") ?: refus(400, "image_manquante")
            obj("items" to JSONArray(), "total" to 0.0, "note" to "lecture de ticket indisponible")
        }
        route("POST", "/avatar/generate") { urlImage(filtre(s("imageBase64"), s("style") ?: "")) }
        route("POST", "/api/social/enhance") { urlImage(filtre(s("imageBase64"), "enhance")) }
        route("POST", "/api/social/remove-bg") { urlImage(filtre(s("imageBase64"), "remove")) }
        route("POST", "/api/social/generate-card") { urlImage(affiche(s("prompt") ?: refus(400, "prompt_manquant"), s("type") ?: "")) }
        route("POST", "/intent/parse-event") {
            val t = s("transcript") ?: refus(400, "transcript_manquant")
            val maintenant = s("now")?.let { runCatching { OffsetDateTime.parse(it).toLocalDateTime() }.getOrNull() } ?: LocalDateTime.now()
            obj("intent" to obj("summary" to court(t, 8).replaceFirstChar { it.uppercase() }, "datetime" to (quand(t, maintenant)?.toString() ?: ""),
                "location" to (lieu(t) ?: ""), "category" to categorie(t)))
        }
        route("POST", "/intent/parse-plan") {
            val t = s("text") ?: refus(400, "texte_manquant")
            obj("plan" to obj("type" to categorie(t), "title" to court(t, 6), "destination" to (lieu(t) ?: ""), "date" to (quand(t)?.toLocalDate()?.toString() ?: ""),
                "duration" to (Regex("(\\d+)\\s*(jours?|nuits?|h)").find(t)?.value ?: ""),
                "participants" to (Regex("(\\d+)\\s*(personnes|potes|amis)").find(t)?.groupValues?.get(1)?.toInt() ?: 0),
                "budget" to (Regex("(\\d+)\\s*(€|euros?)").find(t)?.value ?: "")))
        }
    }

    /** Tidies a text: spaces, capital, final stop; a tone adds its mark. Length stays close. */
    private fun reecrire(t: String, ton: String?): String {
        var r = t.trim().replace(Regex("[ \\t]+"), " ").replace(Regex("\\s+([,.!?])"), "$1").replace(Regex("!{2,}"), "!").replace(Regex("\\?{2,}"), "?")
        if (r.isEmpty()) return r
        r = r.replaceFirstChar { it.uppercase() }
        if (r.last() !in ".!?…") r += "."
        val tn = Regles.nom(ton)
        return when {
            "fun" in tn || "dro" in tn || "humour" in tn -> "$r 😄"
            "enthous" in tn || "hype" in tn -> r.dropLast(1) + " !"
            else -> r
        }
    }

    // ------------------------------------------------------------------ band "brain" features

    private fun bandeNoms(b: JSONObject) = d.membres(b).map { d.nomDe(it) }
    private fun evenementsDe(bandeId: String) = d.fiches.values.filter { it.optString("bandId") == bandeId && it.has("rsvp") }

    private fun aventure(bandeId: String, membres: List<String>, par: String): JSONObject {
        val b = d.bande(bandeId)
        val nom = b?.optString("nom")?.ifBlank { null } ?: "la bande"
        val etapes = listOf("rendez-vous" to "Retrouvez-vous au point de départ", "defi" to "Faites une photo de groupe avec un inconnu", "final" to "Terminez autour d'un verre")
            .mapIndexed { i, (type, hint) -> obj("number" to i + 1, "type" to type, "hint" to hint, "status" to if (i == 0) "active" else "locked",
                "estimatedDuration" to "${30 + 15 * i} min", "placeName" to "", "revealMessage" to "", "checkedIn" to JSONArray()) }
        return obj("id" to d.id(), "bandId" to bandeId, "emoji" to "🎲", "title" to "L'aventure CHAOS de $nom", "teaser" to "${membres.size} joueurs, ${etapes.size} étapes",
            "status" to "active", "memberCount" to membres.size, "members" to membres, "par" to par, "steps" to etapes, "createdAt" to System.currentTimeMillis())
    }

    private fun pointer(a: JSONObject, uid: String, n: Int): JSONObject {
        if (uid !in a.optJSONArray("members").chaines()) refus(403, "pas_membre")
        val e = a.getJSONArray("steps").objets().firstOrNull { it.optInt("number") == n } ?: refus(404, "etape_inconnue")
        if (e.optString("status") == "locked") refus(409, "etape_verrouillee")
        if (uid !in e.getJSONArray("checkedIn").chaines()) e.getJSONArray("checkedIn").put(uid)
        if (e.getJSONArray("checkedIn").length() >= a.optInt("memberCount") && e.optString("status") == "active") {
            e.put("status", "done").put("revealMessage", "Étape ${n} réussie par ${e.getJSONArray("checkedIn").chaines().joinToString(", ") { d.nomDe(it) }}")
            a.getJSONArray("steps").objets().firstOrNull { it.optInt("number") == n + 1 }?.put("status", "active") ?: a.put("status", "completed")
        }
        return a
    }

    private fun BackendStub.cerveau() {
        route("POST", "/api/brain/chaos/activate") {
            val b = s("groupId") ?: refus(400, "groupId_manquant"); d.bandeDe(b, uid)
            if (d.fiches.values.any { it.optString("bandId") == b && it.has("steps") && it.optString("status") == "active" }) return@route obj("error" to "Une aventure est déjà en cours")
            val a = aventure(b, (corps.optJSONArray("memberIds").chaines() + uid).distinct(), uid)
            d.fiches["chaos/${a.getString("id")}"] = a
            obj("ok" to true, "adventure" to a)
        }
        route("POST", "/api/brain/chaos/checkin/{n}") {
            val a = d.fiches.values.lastOrNull { it.has("steps") && it.optString("status") == "active" && uid in it.optJSONArray("members").chaines() }
                ?: return@route obj("error" to "Aucune aventure en cours")
            obj("ok" to true, "adventure" to pointer(a, uid, v("n").toIntOrNull() ?: refus(400, "etape_invalide")))
        }
        route("GET", "/api/brain/chaos/history/{b}") {
            membreOk(v("b"), uid)
            obj("adventures" to d.fiches.values.filter { it.optString("bandId") == v("b") && it.has("steps") }.reversed())
        }
        route("GET", "/api/brain/destiny/{uid}") {
            val moi = v("uid")
            val amis = d.bandes.values.filter { moi in d.membres(it) }.flatMap { d.membres(it) }.distinct() - moi
            obj("alerts" to amis.mapNotNull { a ->
                val dernier = d.fiches.values.filter { it.has("rsvp") && a in it.optJSONArray("membres").chaines() && moi in it.optJSONArray("membres").chaines() }
                    .maxOfOrNull { it.optLong("createdAt") }
                val jours = dernier?.let { ((System.currentTimeMillis() - it) / 86_400_000L).toInt() } ?: return@mapNotNull null
                if (jours < 14) null else obj("uid" to a, "name" to d.nomDe(a), "emoji" to "💛", "daysSince" to jours,
                    "message" to "Pas de plan ensemble depuis $jours jours")
            })
        }
        route("GET", "/api/brain/suggest/{b}") { suggestion(v("b"), uid) }
        route("POST", "/api/brain/suggest") { suggestion(s("bandId") ?: refus(400, "bandId_manquant"), uid) }
        route("GET", "/api/brain/twin/{b}") {
            val b = d.bandeDe(v("b"), uid); val evs = evenementsDe(v("b"))
            val dates = evs.map { java.time.Instant.ofEpochMilli(it.optLong("createdAt")).atZone(java.time.ZoneId.systemDefault()) }
            val dernier = evs.maxOfOrNull { it.optLong("createdAt") }
            obj("twin" to obj("identity" to obj("personality" to if (evs.size >= 3) "Bande active" else "Bande qui démarre", "name" to b.optString("nom")),
                "patterns" to obj("preferredDays" to dates.groupingBy { it.dayOfWeek.name }.eachCount().entries.sortedByDescending { it.value }.map { it.key },
                    "preferredHours" to dates.groupingBy { it.hour }.eachCount().entries.sortedByDescending { it.value }.map { it.key },
                    "totalEvents" to evs.size, "daysSinceLastEvent" to (dernier?.let { ((System.currentTimeMillis() - it) / 86_400_000L).toInt() } ?: 0)),
                "health" to (30 + evs.size * 15 + d.membres(b).size * 5).coerceAtMost(100),
                "predictions" to obj("nextSuggested" to evs.lastOrNull()?.let { "Refaire « ${it.optString("title")} »" }.orEmpty())))
        }
        route("POST", "/api/brain/universe") {
            val b = d.bandeDe(s("bandId") ?: refus(400, "bandId_manquant"), uid); val nom = b.optString("nom").ifBlank { "la bande" }
            obj("intro" to "Trois idées hors des habitudes de $nom, dans un rayon de ${corps.optInt("radius", 30)} km.",
                "suggestions" to listOf(Triple("artisanat", "🏺", "Atelier poterie"), Triple("nature", "🌲", "Nuit en cabane"), Triple("insolite", "🔭", "Soirée observation des étoiles"))
                    .map { (c, e, t) -> obj("category" to c, "emoji" to e, "title" to t, "description" to "$t pour ${d.membres(b).size} personne(s)",
                        "whyImprobable" to "$nom ne l'a encore jamais fait", "practicalInfo" to "À réserver à l'avance", "realPlace" to JSONObject.NULL) })
        }
        route("POST", "/api/compass/intervene") {
            val ami = s("friendUID") ?: refus(400, "friendUID_manquant"); val nom = d.nomDe(ami); val id = d.id()
            val strategies = listOf(obj("title" to "Un message simple", "description" to "Écrire à $nom pour prendre des nouvelles", "emoji" to "💬"),
                obj("title" to "Une invitation", "description" to "Proposer à $nom un plan à deux cette semaine", "emoji" to "☕"),
                obj("title" to "Avec la bande", "description" to "Inviter $nom au prochain plan de la bande", "emoji" to "👥"))
            d.fiches["compass/$id"] = obj("uid" to uid, "friendUID" to ami, "strategies" to strategies)
            obj("ok" to true, "interventionId" to id, "strategies" to strategies)
        }
        route("POST", "/api/compass/act") {
            val f = d.fiches["compass/${s("interventionId")}"] ?: refus(404, "intervention_introuvable")
            if (f.optString("uid") != uid) refus(403, "autre_compte")
            val st = f.getJSONArray("strategies").optJSONObject(corps.optInt("strategyIndex", -1)) ?: refus(400, "strategie_inconnue")
            f.put("choisie", st)
            obj("ok" to true, "strategy" to st)
        }
        route("POST", "/api/personality/analyze") {
            val b = d.bandeDe(s("bandId") ?: refus(400, "bandId_manquant"), uid)
            val profils = d.membres(b).map { u ->
                val pts = d.points[u].orEmpty()
                val dominante = pts.groupingBy { it.optString("action") }.eachCount().maxByOrNull { it.value }?.key
                obj("uid" to u, "name" to d.nomDe(u), "type" to when (dominante) { "event_create" -> "Organisateur"; "pulse_send" -> "Reporter"; "trip_create" -> "Aventurier"; null -> "Discret"; else -> "Touche-à-tout" },
                    "emoji" to when (dominante) { "event_create" -> "📋"; "pulse_send" -> "📸"; "trip_create" -> "🧭"; null -> "🌙"; else -> "✨" },
                    "description" to "${pts.size} action(s) comptée(s)" + (dominante?.let { ", surtout $it" } ?: ""))
            }
            d.fiches["personality/${b.getString("id")}"] = obj("profiles" to profils)
            obj("ok" to true, "profiles" to profils)
        }
        // My social role, read off the actions the server counted for me.
        route("POST", "/api/personality/insights") {
            val pts = d.points[uid].orEmpty()
            val parAction = pts.groupingBy { it.optString("action") }.eachCount().entries.sortedByDescending { it.value }
            fun role(a: String?) = when (a) {
                "event_create" -> obj("emoji" to "📋", "label" to "L'Organisateur", "description" to "Tu lances les plans et la bande suit.")
                "pulse_send" -> obj("emoji" to "📸", "label" to "Le Reporter", "description" to "Tu racontes ce qui se passe, en direct.")
                "trip_create" -> obj("emoji" to "🧭", "label" to "L'Aventurier", "description" to "Tu emmènes la bande plus loin.")
                "bande_create" -> obj("emoji" to "🤝", "label" to "Le Rassembleur", "description" to "Tu réunis les gens.")
                null -> obj("emoji" to "🌙", "label" to "L'Observateur", "description" to "Tu n'as encore rien lancé : ton rôle se dessinera avec tes plans.")
                else -> obj("emoji" to "✨", "label" to "Le Touche-à-tout", "description" to "Un peu de tout, selon les jours.")
            }
            obj("primaryRole" to role(parAction.getOrNull(0)?.key), "secondaryRole" to role(parAction.getOrNull(1)?.key ?: "autre"),
                "funFact" to "${pts.size} action(s) comptée(s) pour toi.", "stats" to obj("actions" to pts.size))
        }
        route("POST", "/api/predictor/analyze") {
            val b = d.bandeDe(s("bandId") ?: refus(400, "bandId_manquant"), uid)
            val membres = d.membres(b); val evs = evenementsDe(b.getString("id"))
            val actions = membres.sumOf { d.points[it].orEmpty().size }
            val nom = b.optString("nom").ifBlank { "la bande" }
            val signals = listOfNotNull(
                obj("type" to "high_activity", "detail" to "$actions action(s) des membres comptée(s)").takeIf { actions > 0 },
                obj("type" to if (evs.isEmpty()) "no_upcoming_event" else "chat_buzz", "detail" to if (evs.isEmpty()) "Aucun plan encore pour $nom" else "${evs.size} plan(s) jusqu'ici"))
            val jours = if (actions >= 5) 2 else 7
            obj("prediction" to obj("daysFromNow" to jours, "confidence" to minOf(90, 30 + 10 * actions),
                "reason" to "${membres.size} membre(s), ${evs.size} plan(s) et $actions action(s) : prochain rassemblement probable dans $jours jours.",
                "suggestedAction" to "Proposer un plan à $nom"), "signals" to signals)
                // Kept where the predictor screen reads it back: bands/{id}/predictions/current.
                .also { d.ecrire("bands/${s("bandId")}/predictions/current", enKotlin(it) as Map<String, Any?>) }
        }
        route("GET", "/api/personality/band/{b}") { membreOk(v("b"), uid); d.fiches["personality/${v("b")}"] ?: obj("profiles" to JSONArray()) }
        route("GET", "/api/social-dna/{uid}") {
            val moi = v("uid")
            obj("graph" to liens(moi).map { (a, n) ->
                val communs = d.fiches.values.count { it.has("rsvp") && it.optJSONArray("membres").chaines().containsAll(listOf(a, moi)) }
                obj("friendUID" to a, "friendName" to d.nomDe(a), "global" to (n * 20 + communs * 10).coerceAtMost(100),
                    "events" to communs, "messages" to 0, "pulses" to 0, "typeScores" to JSONObject()) })
        }
        route("GET", "/api/social-dna/{uid}/streaks") { obj("streaks" to JSONArray()) }
        route("GET", "/api/social-dna/{uid}/suggest/{type}") {
            obj("suggestions" to liens(v("uid")).take(q("limit")?.toIntOrNull() ?: 8).map { (a, n) ->
                obj("friendUID" to a, "friendName" to d.nomDe(a), "score" to (n * 25).coerceAtMost(100), "reason" to "meme_bande") })
        }
        route("GET", "/api/band-memory/{b}") {
            membreOk(v("b"), uid)
            d.fiches["memoire/${v("b")}"]?.let { obj("ok" to true, "profile" to it) } ?: obj("ok" to false, "error" to "pas_encore_genere")
        }
        route("POST", "/api/band-memory/{b}/generate") {
            val b = d.bandeDe(v("b"), uid); val evs = evenementsDe(v("b"))
            val p = obj("personality" to "${b.optString("nom").ifBlank { "La bande" }} : ${d.membres(b).size} membre(s), ${evs.size} plan(s)",
                "favoriteActivities" to evs.map { categorie(it.optString("title")) }.distinct(), "favoriteFoodTypes" to JSONArray(),
                "favoriteTimeSlots" to JSONArray(), "adventureLevel" to if (evs.size > 5) "élevé" else "modéré", "preferredBudgetRange" to "—",
                "habits" to evs.takeLast(3).map { it.optString("title") }, "insideJokes" to JSONArray())
            d.fiches["memoire/${v("b")}"] = p
            obj("ok" to true, "profile" to p)
        }
        route("GET", "/api/gaming/leaderboard/{b}") {
            membreOk(v("b"), uid)
            val parties = d.fiches.values.filter { it.optString("bandId") == v("b") && it.has("gameType") } + d.partiesFinies(v("b"))
            val joueurs = parties.flatMap { it.optJSONArray("players").chaines() }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            obj("ok" to true, "leaderboard" to joueurs.mapIndexed { i, (u, n) -> obj("uid" to u, "name" to d.nomDe(u), "wins" to 0, "losses" to 0, "winrate" to 0,
                "score" to n * 10, "rank" to i + 1, "medal" to listOf("🥇", "🥈", "🥉").getOrElse(i) { "" }, "streak" to 0) },
                "stats" to obj("totalMatches" to parties.size, "totalPlayers" to joueurs.size, "totalGames" to parties.map { it.optString("gameType") }.distinct().size))
        }
        route("POST", "/api/gaming/recap") {
            val b = s("bandId") ?: refus(400, "bandId_manquant"); membreOk(b, uid)
            val parties = d.fiches.values.filter { it.optString("bandId") == b && it.has("gameType") } + d.partiesFinies(b)
            val recaps = parties.map { p -> obj("game" to p.optString("gameType"), "date" to "", "winner" to "?",
                "highlight" to "${p.optJSONArray("players").chaines().size} joueur(s) : ${p.optJSONArray("players").chaines().joinToString(", ") { d.nomDe(it) }}") }
            val top = parties.flatMap { it.optJSONArray("players").chaines() }.groupingBy { it }.eachCount().maxByOrNull { it.value }
            obj("ok" to true, "recaps" to recaps, "emoji" to "🎮", "title" to "${parties.size} partie(s) jouée(s)",
                "narrative" to if (parties.isEmpty()) "Aucune partie enregistrée pour l'instant." else "Jeux joués : ${parties.map { it.optString("gameType") }.distinct().joinToString(", ")}.",
                "bestMoment" to (recaps.lastOrNull()?.optString("highlight") ?: ""), "nextChallenge" to "Battre le record de participation",
                "shareText" to "${parties.size} partie(s) avec la bande 🎮", "mvp" to top?.let { obj("name" to d.nomDe(it.key), "reason" to "${it.value} partie(s) jouée(s)") })
        }
        route("POST", "/api/agent/plan-auto") {
            val t = s("intent") ?: refus(400, "intent_manquant")
            val ou = lieu(t) ?: ""; val date = quand(t)?.toString() ?: ""; val cat = categorie(t)
            val props = listOf("Classique" to 40, "Original" to 75, "Audacieux" to 90).mapIndexed { i, (genre, orig) ->
                obj("id" to i, "emoji" to listOf("📅", "✨", "🚀")[i], "title" to "$genre : ${court(t, 6)}", "type" to cat, "originalityScore" to orig,
                    "location" to ou, "date" to date, "budget" to obj("perPerson" to 15 * (i + 1), "label" to listOf("petit budget", "moyen", "plaisir")[i]),
                    "transport" to "", "weatherNote" to "", "activity" to t.trim(), "restaurant" to "", "reasoning" to "Construit à partir de ta demande « ${court(t, 12)} »",
                    "suggestedBlocks" to JSONArray()) }
            obj("ok" to true, "proposals" to props)
        }
        route("POST", "/api/agent/create") {
            val p = corps.optJSONObject("proposal") ?: refus(400, "proposal_manquante")
            val b = s("bandId")?.let { d.bandeDe(it, uid) }
            val membres = (corps.optJSONArray("memberUIDs").chaines() + (b?.let { d.membres(it) } ?: emptyList()) + uid).distinct()
            val e = obj("id" to d.id(), "bandId" to b?.optString("id"), "title" to p.optString("title").ifBlank { refus(400, "titre_manquant") },
                "emoji" to p.opt("emoji"), "date" to p.opt("date"), "location" to p.opt("location"), "par" to uid, "membres" to listOf(uid),
                "rsvp" to obj(uid to "going"), "createdAt" to System.currentTimeMillis(), "agent" to true)
            d.fiches["evenement/${e.getString("id")}"] = e
            val invites = if (corps.optBoolean("sendInvites")) (membres - uid).onEach { d.envoyer("push", it, "${d.nomDe(uid)} propose « ${e.getString("title")} »", "eventId" to e.getString("id")) }.size else 0
            obj("ok" to true, "eventId" to e.getString("id"), "invitesSent" to invites)
        }
        // The agent hub: the plans the agent made that concern the caller, each with its link.
        route("GET", "/api/agent/proposals") {
            val evs = d.fiches.values.filter { e -> e.optBoolean("agent") &&
                (e.optString("par") == uid || e.chaine("bandId")?.let { b -> d.bande(b)?.let { uid in d.membres(it) } } == true) }
            obj("ok" to true, "proposals" to evs.map { e -> obj("id" to e.getString("id"), "title" to e.optString("title"),
                "description" to listOfNotNull(e.chaine("date"), e.chaine("location")).joinToString(" · "),
                "emoji" to (e.chaine("emoji") ?: "✨"), "deeplink" to "togezer://event/${e.getString("id")}") })
        }
        route("POST", "/api/surprise/generate") {
            val heros = s("heroName") ?: refus(400, "heroName_manquant")
            val contraintes = corps.optJSONArray("constraints").objets()
            val aime = contraintes.mapNotNull { it.chaine("likes") }.joinToString(", ")
            val evite = contraintes.mapNotNull { it.chaine("dislikes") }.joinToString(", ")
            obj("surprise" to obj("title" to "Surprise pour $heros", "emoji" to "🎁", "type" to (s("mode") ?: "surprise"),
                "teaser" to "Rendez-vous ${s("date") ?: "bientôt"}" + (s("location")?.let { " à $it" } ?: ""),
                "description" to "Autour de ce que la bande aime" + (aime.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "") + (evite.takeIf { it.isNotBlank() }?.let { ", sans $it" } ?: "") + ".",
                "restaurant" to obj("name" to "", "cuisine" to (aime.split(',').firstOrNull()?.trim() ?: ""), "pricePerPerson" to 25),
                "activity" to obj("name" to (aime.split(',').lastOrNull()?.trim() ?: ""), "description" to "", "pricePerPerson" to 15)))
        }
        route("POST", "/api/surprise/create") {
            val sp = corps.optJSONObject("surprise") ?: refus(400, "surprise_manquante")
            val b = s("bandId")?.let { d.bandeDe(it, uid) }
            val membres = (corps.optJSONArray("memberUIDs").chaines() + (b?.let { d.membres(it) } ?: emptyList())).distinct() - uid
            val e = obj("id" to d.id(), "bandId" to b?.optString("id"), "title" to sp.optString("title", "Surprise"), "date" to s("date"), "par" to uid,
                "membres" to listOf(uid), "rsvp" to obj(uid to "going"), "createdAt" to System.currentTimeMillis(), "surprise" to sp)
            d.fiches["evenement/${e.getString("id")}"] = e
            membres.forEach { d.envoyer("push", it, "Une surprise se prépare… ${s("date") ?: ""}".trim(), "eventId" to e.getString("id")) }
            obj("ok" to true, "eventId" to e.getString("id"), "invitesSent" to membres.size)
        }
    }

    private fun membreOk(bandeId: String, uid: String) = RoutesDonnees.membreSiConnue(bandeId, uid)

    /** Friends of [uid] with the number of bands shared, most shared first. */
    private fun liens(uid: String) = d.bandes.values.filter { uid in d.membres(it) }.flatMap { d.membres(it) - uid }
        .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key to it.value }

    private fun Appel.suggestion(bandeId: String, uid: String): JSONObject {
        val b = d.bandeDe(bandeId, uid); val evs = evenementsDe(bandeId)
        val dernier = evs.lastOrNull()?.optString("title")
        val samedi = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
        val sug = obj("emoji" to "🎯", "title" to (dernier?.let { "On remet ça : $it" } ?: "Premier plan de ${b.optString("nom").ifBlank { "la bande" }}"),
            "date" to samedi.toString(), "activity" to (dernier?.let { categorie(it) } ?: "sortie"), "whyNow" to "${d.membres(b).size} membre(s), ${evs.size} plan(s) jusqu'ici")
        return obj("ok" to true, "suggestion" to sug, "opening" to "Et si on se voyait samedi ?", "bandHealthNote" to "Membres : ${bandeNoms(b).joinToString(", ")}")
    }

    // ------------------------------------------------------------------ third-party relays

    private fun BackendStub.tiers() {
        val indisponible: Appel.() -> Any? = { refus(503, "fournisseur_indisponible", "message" to "Service tiers injoignable depuis ce serveur") }
        listOf("GET" to "/api/affiliate/awin").forEach { (v, p) -> route(v, p, h = indisponible) }
        // Zen places: no places service here; three stand-in places of the kinds asked around the destination typed
        // (a place the geocoder stand-in knows; none for another) or else the point, within the radius.
        route("POST", "/zen/search") {
            val destination = s("placeQuery")?.let { q -> GeocodeurStandIn.trouves(q).values.firstOrNull() ?: return@route obj("places" to JSONArray()) }
            val lat = destination?.first ?: corps.optDouble("userLat").takeUnless { it.isNaN() } ?: refus(400, "position_manquante")
            val lng = destination?.second ?: corps.optDouble("userLng").takeUnless { it.isNaN() } ?: refus(400, "position_manquante")
            val genres = corps.optJSONArray("filters").chaines().ifEmpty { listOf("spa") }
            val metres = corps.optInt("radiusKm", 10).coerceAtLeast(1) * 1000
            obj("places" to listOf("du Centre" to 0.3, "du Parc" to 0.6, "des Bords de l'eau" to 0.9).mapIndexed { i, (ou, part) ->
                val genre = s("freeFilter") ?: genres[i % genres.size].replaceFirstChar { it.uppercase() }
                val m = (metres * part).roundToInt()
                obj("name" to "$genre $ou", "vicinity" to "${m / 1000} km du point", "rating" to listOf(4.6, 4.3, 4.0)[i], "types" to genres,
                    "geometry" to obj("location" to obj("lat" to lat + m / 111_000.0, "lng" to lng)))
            })
        }
        // Gift cards: the provider is a payment service; the stand-in lists its brands and, as no card
        // is issued unpaid, refuses every issue.
        route("GET", "/tillo/brands") {
            obj("brands" to JSONArray(listOf("librairie" to "Librairie", "cinema" to "Cinéma", "restaurant" to "Restaurant").map { (slug, nom) ->
                obj("slug" to slug, "name" to nom, "minValue" to 10.0, "maxValue" to 100.0, "currency" to "EUR")
            }))
        }
        route("POST", "/tillo/issue") { refus(402, "paiement_requis", "error" to "Aucune carte cadeau n'est émise sans paiement") }
        // Hotels: one offer per star class in the destination, priced per night and guest.
        route("POST", "/api/nuitee/search") {
            val ville = s("destination") ?: refus(400, "destination_manquante")
            val nuits = runCatching { java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(s("checkin")), LocalDate.parse(s("checkout"))) }
                .getOrDefault(1L).coerceAtLeast(1L)
            val hotes = corps.optInt("guests", 2).coerceAtLeast(1)
            obj("hotels" to JSONArray(listOf(2 to "Relais", 3 to "Hôtel", 4 to "Grand Hôtel").map { (etoiles, nom) ->
                obj("hotelId" to "${Regles.nom(ville).replace(' ', '-')}-$etoiles", "name" to "$nom $ville", "starRating" to etoiles,
                    "price" to nuits * hotes * 30.0 * etoiles, "currency" to "EUR", "roomName" to "Chambre $hotes personnes",
                    "boardName" to "Petit-déjeuner", "cancellation" to "Annulation gratuite")
            }))
        }
        // Flights: one direct flight between the two cities on the day asked, priced per passenger.
        route("POST", "/api/flights/search") {
            val de = s("from") ?: refus(400, "depart_manquant")
            val vers = s("to") ?: refus(400, "arrivee_manquante")
            val jour = s("departureDate") ?: refus(400, "date_manquante")
            val code = { v: String -> Regles.nom(v).filter { it.isLetter() }.take(3).uppercase() }
            Rep(200, JSONArray(listOf(obj("id" to "${code(de)}${code(vers)}$jour", "totalPrice" to corps.optInt("passengers", 1).coerceAtLeast(1) * 89.0,
                "currency" to "EUR", "cabinClass" to "economy", "baggageIncluded" to false,
                "segments" to JSONArray(listOf(obj("airline" to "TG", "airlineName" to "Togezer Air", "flightNumber" to "TG${graine(de + vers) % 900 + 100}",
                    "departureAirport" to code(de), "arrivalAirport" to code(vers), "departureDateTime" to "${jour}T09:00",
                    "arrivalDateTime" to "${jour}T10:30", "durationMinutes" to 90)))))).toString())
        }
        // Cars: one offer per car class from the one asked up, at the pickup point, priced per rental day.
        route("POST", "/api/cars/search") {
            val lat = corps.optDouble("pickupLatitude").takeUnless { it.isNaN() } ?: refus(400, "position_manquante")
            val lon = corps.optDouble("pickupLongitude").takeUnless { it.isNaN() } ?: refus(400, "position_manquante")
            val jours = runCatching { java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(s("pickupDateTime")!!.take(10)), LocalDate.parse(s("returnDateTime")!!.take(10))) }
                .getOrDefault(1L).coerceAtLeast(1L)
            val classes = listOf("mini" to 25.0, "compact" to 35.0, "intermediate" to 45.0, "suv" to 60.0)
            val depuis = classes.indexOfFirst { it.first == s("category") }.coerceAtLeast(0)
            obj("results" to JSONArray(classes.drop(depuis).map { (classe, parJour) ->
                obj("company" to "Agence %.3f, %.3f".format(java.util.Locale.ROOT, lat, lon), "category" to classe, "price" to jours * parJour, "provider" to "getrentacar")
            }))
        }
        // Events search: Eventbrite is not reachable from here; the relay answers three events of the
        // searched kind in the searched city, on the coming evenings, with the caller's key and session.
        route("GET", "/api/eventbrite/search") {
            val quoi = q("q") ?: "events"; val ville = (q("city") ?: "lyon").replaceFirstChar { it.uppercase() }
            obj("events" to listOf("Grande soirée", "Après-midi", "Nuit").mapIndexed { i, moment ->
                val id = "eb-${abs("$quoi/$ville/$i".hashCode())}"
                obj("id" to id, "name" to "$moment $quoi à $ville", "description" to "$quoi, $ville", "url" to "https://www.eventbrite.fr/e/$id",
                    "startDate" to LocalDate.now().plusDays(i + 1L).atTime(20, 0).toString(), "isFree" to (i == 1),
                    "venue" to obj("name" to "Salle $ville ${i + 1}", "city" to ville),
                    "ticketAvailability" to obj("minPrice" to "${10 + 5 * i} €", "isSoldOut" to false))
            })
        }
        // Shotgun (nights out) is not reachable either; its relay answers two nights of the searched kind
        // in the searched city, on the coming evenings, in Shotgun's shape.
        route("GET", "/api/shotgun/search") {
            val quoi = q("q") ?: "events"; val ville = (q("city") ?: "lyon").replaceFirstChar { it.uppercase() }
            obj("events" to listOf("Nuit", "After").mapIndexed { i, moment ->
                val id = abs("shotgun/$quoi/$ville/$i".hashCode())
                obj("id" to id, "name" to "$moment $quoi · $ville", "description" to "$quoi, $ville", "typeOfPlace" to "club",
                    "startTime" to LocalDate.now().plusDays(i + 1L).atTime(23, 0).toString(), "url" to "https://shotgun.live/events/$id",
                    "area" to ville, "venueName" to "Club $ville ${i + 1}", "minPrice" to 12.0 + 4 * i, "currency" to "EUR",
                    "organizerName" to "Collectif $ville", "artists" to listOf(obj("name" to "DJ $quoi")), "tags" to listOf(quoi))
            })
        }
        // Payments: no payment provider here, the contribution channel answers as closed.
        route("POST", "/api/cagnotte/checkout") { refus(403, "cagnotte_stripe_fermee") }
    }
}
