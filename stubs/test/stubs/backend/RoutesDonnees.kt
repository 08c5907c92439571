// Stand-in for the app's backend server: the routes that keep the app's data (bands and their
// links, invitations, referral, findability, public profiles, messages, conversations, points,
// shop, communities, challenges, passport, account, reports, live, story, voicemail, ...).
// What one call writes, the next call reads.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.Date
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

object RoutesDonnees {

    private val d get() = BackendStub.donnees
    private fun maintenant() = System.currentTimeMillis()
    private const val JOUR = 86_400_000L

    fun declarer(s: BackendStub) = with(s) {
        aide(); invitations(); bandes(); trouvables(); messagerie(); points(); boutique(); divers(); bandesExtras()
        route("GET", "/fichiers/{id}", publique = true, sansCle = true) {
            val (type, octets) = d.fichiers[v("id")] ?: refus(404, "fichier_introuvable")
            Rep(200, "", type, octets)
        }
    }

    // ------------------------------------------------------------------ help

    val faq = listOf(
        "Comment créer une bande ?" to "Onglet Potes, bouton « + », puis choisis un nom et un emoji. Tu peux ensuite partager le lien de la bande.",
        "Comment inviter quelqu'un ?" to "Depuis une bande ou un plan, touche « Inviter » et choisis un contact : dans l'app s'il a un compte, sinon par SMS ou e-mail.",
        "Comment me rendre trouvable ?" to "Dans ton profil, déclare ton téléphone et confirme-le avec le code reçu par SMS ; tes potes pourront te retrouver depuis leurs contacts.",
        "Comment gagner des points ?" to "Créer un plan, une bande, une virée ou envoyer un pulse rapporte des points, visibles dans ton profil.",
        "Comment quitter ou dissoudre une bande ?" to "Ouvre la bande, menu « … » : quitter te retire seul ; dissoudre laisse 48 h aux autres membres pour la reprendre.",
        "Comment supprimer mon compte ?" to "Profil, Sécurité, « Supprimer mon compte » : tes données sont effacées.",
    )

    private fun BackendStub.aide() {
        route("GET", "/api/help/faq", publique = true) {
            obj("faq" to faq.map { (q, a) -> obj("q" to q, "a" to a) })
        }
        // Help chat: answers from the FAQ entry that shares the most words with the question.
        route("POST", "/api/help") {
            val message = s("message") ?: refus(400, "message_manquant")
            val reco = message.startsWith("[RECO LIEUX]")
            val question = message.removePrefix("[RECO LIEUX]").trim()
            val mots = Regles.nom(question).split(' ').filter { it.length > 3 }.toSet()
            val meilleure = faq.maxByOrNull { (q, a) -> Regles.nom("$q $a").split(' ').count { it in mots } }
                ?.takeIf { (q, a) -> Regles.nom("$q $a").split(' ').any { it in mots } }
            val reply = when {
                reco -> "Pour « $question », cherche un lieu dans l'onglet Carte avec ces mots-clés, puis propose-le à ta bande en plan."
                meilleure != null -> meilleure.second
                else -> "Je n'ai pas trouvé de réponse à « $question » dans l'aide. Essaie une question sur les bandes, les invitations, les points ou ton compte."
            }
            obj("reply" to reply)
        }
    }

    // ------------------------------------------------------------------ invitations, referral

    private fun contexteNom(type: String?, id: String?): String? = when {
        id == null -> null
        type == "band" || type == "bande" -> d.bande(id)?.chaine("nom")
        type == "event" -> d.lire("events/$id")?.get("title")?.toString()
        else -> d.lire("tchatgzGroupes/$id")?.get("nom")?.toString()
    }

    /**
     * What the server does once [uid] answered [inv] ([reponse]: yes, maybe or no): the guest's card in the
     * event, the band's pending invitation, the invitee's inbox entry and the inviter's answers card.
     */
    private fun repondu(inv: JSONObject, uid: String, reponse: String) {
        val type = inv.chaine("contextType"); val cid = inv.chaine("contextId")
        if (type == "event" && cid != null) d.lire("events/$cid")?.let { ev ->
            val ps = (ev["participants"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { p -> p.entries.associate { it.key.toString() to it.value } }
            val c = d.compteDe(uid)
            val i = ps.indexOfFirst { it["firebaseUID"] == uid }.takeIf { it >= 0 } ?: ps.indexOfFirst { p ->
                (p["firebaseUID"] as? String).isNullOrBlank() && p["contact"]?.toString()?.let { Regles.email(it) == c.chaine("email") || Regles.telephone(it) == c.chaine("phoneE164") } == true }
            val carte = (ps.getOrNull(i) ?: mapOf("id" to d.id(), "name" to d.nomDe(uid), "locationShare" to "never", "isOrganizer" to false)) +
                mapOf("firebaseUID" to uid, "rsvp" to reponse)
            val nouveaux = if (i >= 0) ps.toMutableList().also { it[i] = carte } else ps + carte
            d.ecrire("events/$cid", mapOf("participants" to nouveaux, "participantsJSON" to enJson(nouveaux).toString(),
                "participantUIDs" to ((ev["participantUIDs"] as? List<*>).orEmpty() + uid).distinct(), "updatedAt" to Date()))
        }
        retirerEnAttente(inv)
        // The entry becomes an answered invitation, whose answer an event's guest may change (not a band's).
        etatEntree(uid, inv, "type" to "invite_answered", "invitationState" to inv.getString("status"), "reponse" to reponse, "peutChanger" to (type == "event"))
        val inviteur = inv.getString("inviterUID")
        val carte = "users/$inviteur/inbox/reponses-${cid ?: inv.getString("token")}"
        val repondants = (d.lire(carte)?.get("repondants") as? List<*>).orEmpty().filter { (it as? Map<*, *>)?.get("uid") != uid } +
            mapOf("uid" to uid, "nom" to d.nomDe(uid), "reponse" to reponse)
        val nom = contexteNom(type, cid)
        d.ecrire(carte, mapOf("type" to "invite_responses", "title" to "Réponses à ton invitation", "body" to nom.orEmpty(),
            "fromName" to d.nomDe(uid), "fromUID" to uid, "read" to false, "createdAt" to Date(), "updatedAt" to Date(),
            "contextType" to type, "contextId" to cid, "contextName" to nom, "repondants" to repondants))
    }

    /** A band invitation answered or cancelled is no longer pending in `groups/{id}.pendingInvites`. */
    private fun retirerEnAttente(inv: JSONObject) {
        val cid = inv.chaine("contextId")?.takeIf { inv.optString("contextType") in setOf("band", "bande") } ?: return
        (d.lire("groups/$cid")?.get("pendingInvites") as? List<*>)?.let { l ->
            d.ecrire("groups/$cid", mapOf("pendingInvites" to l.filter { (it as? Map<*, *>)?.get("token") != inv.getString("token") }))
        }
    }

    /** Marks the invitee's inbox entry of [inv], when there is one. */
    private fun etatEntree(uid: String, inv: JSONObject, vararg champs: Pair<String, Any?>) {
        val chemin = "users/$uid/inbox/${inv.getString("token")}"
        if (d.lire(chemin) != null) d.ecrire(chemin, mapOf(*champs, "updatedAt" to Date()))
    }

    private fun BackendStub.invitations() {
        route("POST", "/api/invite/generate") {
            val canal = s("channel") ?: refus(400, "channel_manquant")
            val phone = s("phone")?.let { Regles.telephone(it) ?: refus(400, "telephone_invalide", "champ" to "phone") }
            val email = s("email")?.let { Regles.email(it) ?: refus(400, "email_invalide", "champ" to "email") }
            when (canal) {
                "inapp" -> if (s("recipientUID") == null) refus(400, "destinataire_manquant")
                "sms" -> if (phone == null) refus(400, "telephone_manquant", "champ" to "phone")
                "email" -> if (email == null) refus(400, "email_manquant", "champ" to "email")
            }
            val trouve = s("recipientUID") ?: d.comptes.values.firstOrNull { c ->
                c.optString("uid") != uid && c.optString("uid") !in d.supprimes &&
                    ((phone != null && c.optString("phoneE164") == phone && c.optBoolean("phoneVerified")) ||
                        (email != null && (c.optString("email") == email || email in c.optJSONArray("emails").chaines())))
            }?.optString("uid")
            val type = s("contextType"); val cid = s("contextId")
            if (type == "band" && cid != null) d.bandeDe(cid, uid)
            val token = d.id()
            val inviteur = d.nomDe(uid)
            val nomContexte = contexteNom(type, cid)
            val inv = obj(
                "token" to token, "inviterUID" to uid, "inviterName" to inviteur, "contactName" to s("contactName"),
                "channel" to canal, "recipientUID" to trouve.takeIf { canal == "inapp" }, "phone" to phone, "email" to email,
                "contextType" to type, "contextId" to cid, "contextName" to nomContexte, "status" to "pending", "createdAt" to maintenant(),
            )
            d.invitations[token] = inv
            // The inbox and the push say the context; the SMS and e-mail carry the token too, the way in without an account.
            val message = "$inviteur t'invite" + (nomContexte?.let { if (type == "event") " à « $it »" else " à rejoindre « $it »" } ?: " sur Togezer")
            val texte = "$message — invitation $token"
            when (canal) {
                "inapp" -> {
                    d.envoyer("push", trouve!!, message, "token" to token)
                    // Where the app's inbox reads (users/{uid}/inbox, newest updatedAt first); no
                    // invitationState yet: the invitation awaits an answer.
                    d.ecrire("users/$trouve/inbox/$token", mapOf(
                        "type" to "invite_received", "title" to "Invitation", "body" to message, "fromName" to inviteur, "fromUID" to uid,
                        "read" to false, "createdAt" to Date(), "updatedAt" to Date(), "emoji" to "📬", "token" to token,
                        "contextType" to type, "contextId" to cid, "contextName" to nomContexte, "actionable" to true,
                        "inviterName" to inviteur))
                }
                "sms" -> d.envoyer("sms", phone!!, texte, "token" to token)
                "email" -> d.envoyer("email", email!!, texte, "token" to token)
            }
            obj("token" to token, "channelUsed" to canal, "recipientFound" to (trouve != null),
                "recipientLookup" to (if (phone != null) "telephone" else if (email != null) "email" else "uid"),
                "delivery" to obj("ok" to true), "contextName" to nomContexte)
        }
        route("GET", "/api/invite/info", publique = true) {
            val inv = d.invitations[q("token") ?: refus(400, "token_manquant")] ?: refus(404, "invitation_introuvable")
            obj("status" to inv.optString("status"), "inviterName" to inv.opt("inviterName"), "contextName" to inv.opt("contextName"),
                "contextType" to inv.opt("contextType"), "contextId" to inv.opt("contextId"))
        }
        route("POST", "/api/invite/accept") {
            val inv = d.invitations[s("token") ?: refus(400, "token_manquant")] ?: refus(404, "invitation_introuvable")
            when (inv.optString("status")) {
                "cancelled" -> refus(410, "annulee")
                "declined" -> refus(409, "deja_refusee")
            }
            inv.chaine("recipientUID")?.let { if (it != uid) refus(403, "autre_compte") }
            val deja = inv.optString("status") == "accepted" && inv.optString("acceptedBy") == uid
            if (inv.optString("status") == "accepted" && !deja) refus(409, "deja_acceptee")
            inv.put("status", "accepted").put("acceptedBy", uid).put("rsvp", s("rsvp"))
            val type = inv.chaine("contextType"); val cid = inv.chaine("contextId")
            var ok: Boolean? = null
            var dejaMembre = deja
            if ((type == "band" || type == "bande") && cid != null) {
                val b = d.bande(cid)?.takeIf { !it.optBoolean("dissoute") }
                ok = b != null
                if (b != null) { dejaMembre = dejaMembre || uid in d.membres(b); d.changerMembres(b, ajout = uid) }
            }
            d.envoyer("push", inv.getString("inviterUID"), "${d.nomDe(uid)} a accepté ton invitation", "token" to inv.getString("token"))
            repondu(inv, uid, s("rsvp") ?: "yes")
            obj("ok" to true, "already" to dejaMembre,
                "context" to obj("type" to type, "id" to cid, "name" to inv.opt("contextName"), "ok" to ok))
        }
        route("POST", "/api/invite/decline") {
            val inv = d.invitations[s("token") ?: refus(400, "token_manquant")] ?: refus(404, "invitation_introuvable")
            when (inv.optString("status")) {
                "cancelled" -> refus(410, "annulee")
                "accepted" -> refus(409, "deja_acceptee")
            }
            inv.chaine("recipientUID")?.let { if (it != uid) refus(403, "autre_compte") }
            inv.put("status", "declined").put("declinedBy", uid)
            repondu(inv, uid, "no")
            obj("ok" to true, "context" to obj("type" to inv.opt("contextType"), "name" to inv.opt("contextName")))
        }
        route("POST", "/api/invite/reponse") {
            val inv = d.invitations[s("token") ?: refus(400, "token_manquant")] ?: refus(404, "invitation_introuvable")
            val reponse = s("reponse")?.takeIf { it in setOf("yes", "maybe", "no") } ?: refus(400, "reponse_inconnue")
            if (inv.optString("status") == "cancelled") refus(410, "annulee")
            inv.chaine("recipientUID")?.let { if (it != uid) refus(403, "autre_compte") }
            if (inv.optString("contextType") in setOf("band", "bande")) refus(409, "invitation_de_bande")
            inv.put("status", if (reponse == "no") "declined" else "accepted").put("rsvp", reponse)
            repondu(inv, uid, reponse)
            obj("ok" to true, "reponse" to reponse, "context" to obj("type" to inv.opt("contextType"), "name" to inv.opt("contextName")))
        }
        route("POST", "/api/invite/cancel") {
            val inv = d.invitations[s("token") ?: refus(400, "token_manquant")] ?: refus(404, "invitation_introuvable")
            if (inv.optString("inviterUID") != uid) refus(403, "pas_l_inviteur")
            if (inv.optString("status") == "accepted") refus(409, "deja_acceptee")
            inv.put("status", "cancelled")
            retirerEnAttente(inv)
            inv.chaine("recipientUID")?.let { etatEntree(it, inv, "invitationState" to "cancelled") }
            obj("ok" to true, "token" to inv.getString("token"))
        }
        route("POST", "/api/referral/apply") {
            val code = s("code")?.uppercase() ?: refus(400, "code_manquant")
            val parrain = d.comptes.keys.firstOrNull { Regles.codeParrain(it) == code && it !in d.supprimes }
                ?: refus(404, "code_inconnu")
            if (parrain == uid) refus(400, "propre_code")
            val moi = d.compteDe(uid)
            if (moi.chaine("parrain") != null) refus(409, "deja_parraine")
            moi.put("parrain", parrain)
            d.crediter(parrain, "referral_parrain", uid, 50)
            d.crediter(uid, "referral_filleul", parrain, 25)
            obj("ok" to true, "parrain" to d.nomDe(parrain), "points" to 25)
        }
    }

    // ------------------------------------------------------------------ bands

    private fun etatLien(l: JSONObject, b: JSONObject?): String? = when {
        b == null || !b.optBoolean("actif", true) || b.optBoolean("dissoute") -> "inactive"
        l.optBoolean("revoque") -> "revoque"
        l.optLong("expireLe") in 1 until maintenant() -> "expire"
        l.optInt("entrees") >= l.optInt("plafond") -> "plafond"
        else -> null
    }

    /** A band in its grace period becomes dissolved once the deadline has passed. */
    private fun echeance(b: JSONObject): JSONObject {
        val dis = b.optJSONObject("dissolution")
        if (dis != null && dis.optLong("echeance") <= maintenant()) {
            b.remove("dissolution"); b.put("dissoute", true).put("actif", false)
            d.ecrire("groups/${b.getString("id")}", mapOf("dissolution" to null, "actif" to false, "dissoute" to true))
        }
        return b
    }

    private fun BackendStub.bandes() {
        route("POST", "/api/bandes/{id}/lien") {
            val b = d.bandeDe(v("id"), uid)
            val ancien = b.chaine("lienActif")?.let { d.liens[it] }?.takeIf { !it.optBoolean("revoque") }
            ancien?.put("revoque", true)
            val code = d.id().take(8)
            val jours = corps.optInt("joursValidite", 30).coerceIn(1, 180)
            val l = obj("code" to code, "bandeId" to b.getString("id"), "plafond" to corps.optInt("plafond", 50).coerceIn(1, 500),
                "entrees" to 0, "expireLe" to maintenant() + jours * JOUR, "validationRequise" to corps.optBoolean("validationRequise"),
                "creePar" to uid)
            d.liens[code] = l
            b.put("lienActif", code)
            d.ecrire("groups/${b.getString("id")}", mapOf("lienActif" to code))
            JSONObject(l.toString()).put("ancienRevoque", ancien?.optString("code"))
        }
        route("POST", "/api/bandes/{id}/lien/revoquer") {
            val b = d.bandeDe(v("id"), uid)
            val l = b.chaine("lienActif")?.let { d.liens[it] } ?: refus(404, "aucun_lien")
            l.put("revoque", true)
            b.remove("lienActif")
            d.ecrire("groups/${b.getString("id")}", mapOf("lienActif" to null))
            obj("ok" to true, "revoque" to l.getString("code"))
        }
        route("GET", "/api/bandes/lien/{code}", publique = true) {
            val l = d.liens[v("code")] ?: refus(404, "lien_inconnu")
            val b = d.bande(l.getString("bandeId"))?.let { echeance(it) }
            val raison = etatLien(l, b)
            obj("vivant" to (raison == null), "raison" to raison,
                "bande" to obj("id" to l.getString("bandeId"), "nom" to b?.opt("nom"), "emoji" to b?.opt("emoji"), "membres" to (b?.let { d.membres(it).size } ?: 0)),
                "invitePar" to d.nomDe(l.getString("creePar")), "validationRequise" to l.optBoolean("validationRequise"),
                "placesRestantes" to (l.optInt("plafond") - l.optInt("entrees")).coerceAtLeast(0))
        }
        route("POST", "/api/bandes/lien/{code}/rejoindre") {
            val l = d.liens[v("code")] ?: refus(404, "lien_inconnu")
            val b = d.bande(l.getString("bandeId"))?.let { echeance(it) }
            val bandeId = l.getString("bandeId")
            if (b != null && uid in d.membres(b)) return@route obj("statut" to "membre", "bandeId" to bandeId)
            when (val raison = etatLien(l, b)) {
                null -> {}
                "inactive" -> refus(409, raison)
                else -> refus(410, raison)
            }
            if (l.optBoolean("validationRequise")) {
                d.demandes.getOrPut(bandeId) { LinkedHashMap() }[uid] = d.nomDe(uid)
                d.membres(b!!).forEach { d.envoyer("push", it, "${d.nomDe(uid)} demande à rejoindre ${b.optString("nom")}") }
                return@route obj("statut" to "attente", "bandeId" to bandeId)
            }
            l.put("entrees", l.optInt("entrees") + 1)
            d.changerMembres(b!!, ajout = uid)
            obj("statut" to "membre", "bandeId" to bandeId)
        }
        route("GET", "/api/bandes/{id}/demandes") {
            d.bandeDe(v("id"), uid)
            obj("demandes" to d.demandes[v("id")].orEmpty().map { (u, nom) -> obj("uid" to u, "nom" to nom) })
        }
        route("POST", "/api/bandes/{id}/demandes/{uid}") {
            val b = d.bandeDe(v("id"), uid)
            val file = d.demandes[v("id")]
            if (file?.remove(v("uid")) == null) refus(404, "demande_introuvable")
            if (corps.optBoolean("accepter")) {
                d.changerMembres(b, ajout = v("uid"))
                b.chaine("lienActif")?.let { d.liens[it] }?.let { it.put("entrees", it.optInt("entrees") + 1) }
            }
            d.envoyer("push", v("uid"), if (corps.optBoolean("accepter")) "Bienvenue dans ${b.optString("nom")}" else "Demande refusée pour ${b.optString("nom")}")
            obj("ok" to true, "accepte" to corps.optBoolean("accepter"))
        }
        route("GET", "/api/bandes/propositions") { obj("propositions" to d.propositions[uid].orEmpty()) }
        route("POST", "/api/bandes/propositions/{cle}/refuser") {
            if (d.propositions[uid]?.removeIf { it.optString("cle") == v("cle") } != true) refus(404, "proposition_introuvable")
            obj("ok" to true)
        }
        route("POST", "/api/bandes/propositions/{cle}/accepter") {
            val p = d.propositions[uid]?.firstOrNull { it.optString("cle") == v("cle") } ?: refus(404, "proposition_introuvable")
            val nom = s("nom") ?: refus(400, "nom_manquant")
            val membres = listOf(uid) + (corps.optJSONArray("participantUIDs") ?: p.optJSONArray("participantUIDs")).chaines()
            val b = d.nouvelleBande(nom, s("emoji"), membres, uid)
            d.propositions[uid]?.remove(p)
            obj("ok" to true, "bandeId" to b.getString("id"))
        }
        route("POST", "/api/bandes/{id}/desactiver") { actif(v("id"), uid, false) }
        route("POST", "/api/bandes/{id}/reactiver") { actif(v("id"), uid, true) }
        route("POST", "/api/bandes/{id}/quitter") {
            val b = echeance(d.bandeDe(v("id"), uid))
            d.changerMembres(b, retrait = uid)
            val restants = d.membres(b).size
            if (restants == 0) { b.put("dissoute", true).put("actif", false); d.ecrire("groups/${v("id")}", mapOf("actif" to false, "dissoute" to true)) }
            obj("ok" to true, "statut" to if (restants == 0) "dissoute" else "quittee", "restants" to restants)
        }
        route("POST", "/api/bandes/{id}/dissoudre") {
            val b = echeance(d.bandeDe(v("id"), uid))
            if (b.optBoolean("dissoute")) refus(409, "deja_dissoute")
            if (b.has("dissolution")) refus(409, "deja_en_dissolution")
            val autres = d.membres(b) - uid
            if (autres.isEmpty()) {
                d.changerMembres(b, retrait = uid)
                b.put("dissoute", true).put("actif", false)
                d.ecrire("groups/${v("id")}", mapOf("actif" to false, "dissoute" to true))
                return@route obj("statut" to "dissoute", "retires" to 1)
            }
            val dis = obj("echeance" to maintenant() + 2 * JOUR, "parUID" to uid)
            b.put("dissolution", dis)
            d.ecrire("groups/${v("id")}", mapOf("dissolution" to mapOf("echeance" to dis.getLong("echeance"), "parUID" to uid)))
            autres.forEach { d.envoyer("push", it, "${d.nomDe(uid)} veut dissoudre ${b.optString("nom")}", "type" to "bande_dissolution", "contextId" to v("id")) }
            obj("statut" to "periode", "echeance" to dis.getLong("echeance"), "retires" to 0)
        }
        route("POST", "/api/bandes/{id}/reprendre") {
            val b = echeance(d.bandeDe(v("id"), uid))
            when {
                b.optBoolean("dissoute") -> refus(410, "trop_tard")
                b.chaine("reprisePar") != null && !b.has("dissolution") -> refus(409, "deja_reprise")
                !b.has("dissolution") -> refus(409, "pas_de_dissolution")
            }
            b.remove("dissolution"); b.put("reprisePar", uid)
            d.ecrire("groups/${v("id")}", mapOf("dissolution" to null))
            obj("statut" to "reprise")
        }
        route("POST", "/api/bandes/{id}/dissolution/annuler") {
            val b = echeance(d.bandeDe(v("id"), uid))
            val dis = b.optJSONObject("dissolution") ?: refus(409, "pas_de_dissolution")
            if (dis.optString("parUID") != uid) refus(403, "pas_initiateur")
            b.remove("dissolution")
            d.ecrire("groups/${v("id")}", mapOf("dissolution" to null))
            obj("statut" to "annulee")
        }
        route("POST", "/api/bandes/{id}/ma-copie") {
            val b = d.bande(v("id"))?.let { echeance(it) } ?: refus(404, "bande_introuvable")
            if (!b.optBoolean("dissoute") && uid in d.membres(b)) refus(409, "bande_active")
            val mode = s("mode") ?: refus(400, "mode_manquant")
            if (mode !in setOf("effacer", "garder")) refus(400, "mode_inconnu")
            d.liste("copies/${v("id")}").add(obj("uid" to uid, "mode" to mode))
            obj("statut" to mode, "retires" to 0)
        }
    }

    private fun Appel.actif(id: String, uid: String, valeur: Boolean): JSONObject {
        val b = echeance(d.bandeDe(id, uid))
        if (b.optBoolean("dissoute")) refus(409, "dissoute")
        b.put("actif", valeur)
        d.ecrire("groups/$id", mapOf("actif" to valeur))
        return obj("ok" to true, "actif" to valeur)
    }

    // ------------------------------------------------------------------ findability

    private fun etatTrouvable(c: JSONObject): JSONObject {
        val manques = JSONArray()
        if (c.chaine("phoneE164") == null) manques.put(obj("champ" to "phone", "empeche" to "trouvable_par_telephone"))
        else if (!c.optBoolean("phoneVerified")) manques.put(obj("champ" to "phoneVerified", "empeche" to "trouvable_par_telephone"))
        if (c.chaine("email") != null && !c.optBoolean("emailVerified")) manques.put(obj("champ" to "emailVerified", "empeche" to "trouvable_par_email"))
        return obj("phone" to c.optString("phone"), "phoneE164" to c.opt("phoneE164"), "email" to (c.chaine("email") ?: ""),
            "emails" to (c.optJSONArray("emails") ?: JSONArray()), "emailVerified" to c.optBoolean("emailVerified"),
            "phoneVerified" to c.optBoolean("phoneVerified"), "motDePasse" to c.optBoolean("motDePasse"),
            "trouvableParTelephone" to c.optBoolean("trouvableParTelephone"), "manques" to manques)
    }

    private fun fiche(c: JSONObject, vararg extra: Pair<String, Any?>) = obj("uid" to c.optString("uid"), "nom" to c.optString("nom"),
        "photoURL" to c.opt("photoURL"), "emailVerified" to c.optBoolean("emailVerified"), "phoneVerified" to c.optBoolean("phoneVerified"), *extra)

    private fun autresComptes(uid: String) = d.comptes.values.filter { it.optString("uid") != uid && it.optString("uid") !in d.supprimes }

    private fun BackendStub.trouvables() {
        route("GET", "/api/moi/trouvable") { etatTrouvable(d.compteDe(uid)) }
        route("POST", "/api/moi/coordonnees") {
            val c = d.compteDe(uid)
            s("phone")?.let { brut ->
                val e164 = Regles.telephone(brut) ?: refus(400, "telephone_invalide", "champ" to "phone")
                if (autresComptes(uid).any { it.optString("phoneE164") == e164 && it.optBoolean("phoneVerified") })
                    refus(409, "telephone_deja_pris", "champ" to "phone")
                if (c.optString("phoneE164") != e164) c.put("phoneVerified", false).put("trouvableParTelephone", false)
                c.put("phone", brut).put("phoneE164", e164)
            }
            corps.optJSONArray("emails")?.let { liste ->
                val emails = liste.chaines().map { Regles.email(it) ?: refus(400, "email_invalide", "champ" to "emails") }
                c.put("emails", JSONArray(emails.distinct()))
            }
            d.ecrire("users/$uid", mapOf("phone" to c.opt("phone"), "phoneE164" to c.opt("phoneE164")))
            etatTrouvable(c)
        }
        route("POST", "/api/moi/telephone/code") {
            val c = d.compteDe(uid)
            s("phone")?.let { brut ->
                val e164 = Regles.telephone(brut) ?: refus(400, "telephone_invalide", "champ" to "phone")
                if (c.optString("phoneE164") != e164) c.put("phone", brut).put("phoneE164", e164).put("phoneVerified", false)
            }
            val e164 = c.chaine("phoneE164") ?: refus(400, "telephone_absent", "champ" to "phone")
            if (c.optBoolean("phoneVerified")) return@route obj("envoye" to false, "dejaVerifie" to true)
            val attente = 60 - (maintenant() - c.optLong("codeEnvoyeLe")) / 1000
            if (attente > 0) refus(429, "trop_de_demandes", "retryAfter" to attente)
            val code = (100_000 + java.security.SecureRandom().nextInt(900_000)).toString()
            c.put("code", code).put("codeEnvoyeLe", maintenant()).put("codeExpireLe", maintenant() + 600_000)
            d.envoyer("sms", e164, "Ton code Togezer : $code", "code" to code)
            obj("envoye" to true, "dejaVerifie" to false, "expireDansSecondes" to 600)
        }
        route("POST", "/api/moi/telephone/verifier") {
            val c = d.compteDe(uid)
            val attendu = c.chaine("code") ?: refus(400, "aucun_code", "champ" to "code")
            if (c.optLong("codeExpireLe") < maintenant()) refus(410, "code_expire", "champ" to "code")
            if (s("code") != attendu) refus(400, "code_incorrect", "champ" to "code")
            c.remove("code")
            c.put("phoneVerified", true).put("trouvableParTelephone", true)
            d.ecrire("users/$uid", mapOf("phoneE164" to c.opt("phoneE164"), "phoneVerifiedE164" to c.opt("phoneE164")))
            etatTrouvable(c)
        }
        route("POST", "/api/moi/email/synchroniser") {
            val c = d.compteDe(uid)
            BackendStub.documents?.let { runCatching { it.compte(uid) }.getOrNull() }?.let { a ->
                (a["email"] as? String)?.let { c.put("email", it.lowercase()) }
                c.put("emailVerified", a["emailVerified"] == true)
                c.put("motDePasse", (a["providers"] as? List<*>)?.contains("password") == true)
            }
            etatTrouvable(c)
        }
        route("POST", "/api/trouvables/rapprocher") {
            val demandees = corps.optJSONArray("empreintes").chaines()
            if (demandees.size > 1000) refus(413, "trop_d_empreintes")
            val index = HashMap<String, JSONObject>()
            for (c in autresComptes(uid)) {
                if (c.optBoolean("phoneVerified")) c.chaine("phoneE164")?.let { index[Regles.empreinte(it)] = c }
                (listOfNotNull(c.chaine("email")?.takeIf { c.optBoolean("emailVerified") }) + c.optJSONArray("emails").chaines())
                    .forEach { index[Regles.empreinte(it)] = c }
            }
            obj("correspondances" to demandees.mapNotNull { e -> index[e]?.let { fiche(it, "empreinte" to e) } })
        }
        route("POST", "/api/trouvables/ressemblances") {
            val regles = HashMap<String, String>()
            for (c in autresComptes(uid)) {
                val nom = Regles.nom(c.optString("nom")).takeIf { it.isNotEmpty() } ?: continue
                if (nom.contains(' ')) regles[Regles.empreinteNomComplet(nom)] = "nom_complet"
                regles.putIfAbsent(Regles.empreintePrenom(nom.substringBefore(' ')), "prenom")
            }
            obj("ressemblances" to corps.optJSONArray("empreintes").chaines().mapNotNull { e -> regles[e]?.let { obj("cle" to e, "regle" to it) } })
        }
        route("GET", "/api/trouvables/recherche") {
            val saisie = q("q")?.trim() ?: ""
            if (saisie.length < 3) return@route obj("resultats" to JSONArray())
            val nom = Regles.nom(saisie); val email = Regles.email(saisie); val tel = Regles.telephone(saisie)
            obj("resultats" to autresComptes(uid).filter { c ->
                (email != null && (c.optString("email") == email || email in c.optJSONArray("emails").chaines())) ||
                    (tel != null && c.optBoolean("phoneVerified") && c.optString("phoneE164") == tel) ||
                    (email == null && nom.isNotEmpty() && Regles.nom(c.optString("nom")).contains(nom))
            }.take(20).map { fiche(it) })
        }
        route("POST", "/api/profils-publics/moi") { obj("ok" to true, "profil" to d.projeter(uid)) }
        route("POST", "/api/profils-publics/joignables") {
            obj("sansAdresse" to corps.optJSONArray("uids").chaines().filter { u ->
                val c = d.compteDe(u)
                u in d.supprimes || (c.chaine("email") == null && c.optJSONArray("emails").chaines().isEmpty() && c.chaine("phoneE164") == null)
            })
        }
    }

    // ------------------------------------------------------------------ messages, conversations

    private fun BackendStub.messagerie() {
        route("POST", "/api/messages/notify") {
            val id = s("messageId") ?: refus(400, "messageId_manquant")
            val m = d.lire("tchatgzMessages/$id") ?: refus(404, "objet_introuvable")
            val auteur = (m["author"] as? Map<*, *>)?.get("uid") ?: m["authorUID"] ?: uid
            val cibles = (m["audienceUIDs"] as? List<*>).orEmpty().map { it.toString() }.filter { it != auteur && it !in d.supprimes }
            cibles.forEach { d.envoyer("push", it, (m["text"] ?: "Nouveau message").toString(), "messageId" to id) }
            if (cibles.isEmpty()) obj("sent" to 0, "reason" to "aucun_destinataire") else obj("sent" to cibles.size)
        }
        route("POST", "/api/messages/{id}/effacer") {
            val id = v("id")
            d.lire("tchatgzMessages/$id")?.let { m ->
                val audience = (m["audienceUIDs"] as? List<*>).orEmpty().map { it.toString() }
                if (uid !in audience) refus(403, "pas_destinataire")
                d.ecrire("tchatgzMessages/$id", mapOf("audienceUIDs" to audience - uid))
            }
            d.liste("effaces/$uid").add(obj("messageId" to id))
            obj("ok" to true)
        }
        route("POST", "/api/messages/{id}/transferer") {
            val envoyes = JSONArray(); val refuses = JSONArray()
            for (dest in corps.optJSONArray("destinations").objets()) {
                val ok = when (dest.optString("type")) {
                    "band" -> d.bande(dest.optString("id"))?.let { uid in d.membres(it) } ?: true
                    "dm" -> dest.chaine("otherUID") != null && dest.optString("otherUID") !in d.supprimes
                    "event", "group" -> dest.chaine("id") != null
                    else -> false
                }
                (if (ok) envoyes else refuses).put(dest)
                if (ok) d.liste("transferts/$uid").add(obj("messageId" to v("id"), "destination" to dest,
                    "avecAuteur" to corps.optBoolean("avecAuteur"), "avecCanal" to corps.optBoolean("avecCanal")))
            }
            obj("envoyes" to envoyes, "refuses" to refuses)
        }
        route("POST", "/api/conversations") {
            val participants = (listOf(uid) + corps.optJSONArray("participantUIDs").chaines()).distinct()
            if (participants.size < 2) refus(400, "participants_manquants")
            val id = d.id()
            val c = obj("id" to id, "nom" to s("nom"), "participantUIDs" to participants, "gestionnaireUIDs" to listOf(uid))
            d.conversations[id] = c
            miroirConversation(c)
            c
        }
        route("POST", "/api/conversations/{id}/membres") {
            val c = conversation(v("id"), uid, gestionnaire = false)
            val nouveau = s("uid") ?: refus(400, "uid_manquant")
            val p = c.optJSONArray("participantUIDs").chaines()
            if (nouveau in p) refus(409, "deja_membre")
            c.put("participantUIDs", JSONArray(p + nouveau))
            miroirConversation(c)
            obj("ok" to true, "messagesOuverts" to if (corps.optBoolean("historique")) d.liste("conversation/${v("id")}").size else 0)
        }
        route("POST", "/api/conversations/{id}/gestionnaires") {
            val c = conversation(v("id"), uid, gestionnaire = true)
            val cible = s("uid") ?: refus(400, "uid_manquant")
            if (cible !in c.optJSONArray("participantUIDs").chaines()) refus(404, "pas_membre")
            val g = c.optJSONArray("gestionnaireUIDs").chaines().toMutableList()
            if (corps.optBoolean("ajouter")) { if (cible !in g) g += cible } else {
                if (g.size == 1 && cible in g) refus(409, "dernier_gestionnaire")
                g -= cible
            }
            c.put("gestionnaireUIDs", JSONArray(g))
            miroirConversation(c)
            obj("ok" to true, "gestionnaireUIDs" to g)
        }
        route("POST", "/api/conversations/{id}/nom") {
            val c = conversation(v("id"), uid, gestionnaire = false)
            val nom = s("nom") ?: refus(400, "nom_manquant")
            c.chaine("bandeId")?.let { return@route obj("bandeId" to it) }
            val b = d.nouvelleBande(nom, null, c.optJSONArray("participantUIDs").chaines(), uid)
            c.put("nom", nom).put("bandeId", b.getString("id"))
            miroirConversation(c)
            obj("ok" to true, "bandeId" to b.getString("id"))
        }
        route("POST", "/api/conversations/{id}/dissoudre") {
            val c = conversation(v("id"), uid, gestionnaire = true)
            c.put("dissoute", true).put("dissouteLe", System.currentTimeMillis())
            miroirConversation(c)
            obj("ok" to true, "statut" to "dissoute")
        }
        route("POST", "/api/conversations/{id}/ma-copie") {
            val c = d.conversations[v("id")] ?: refus(404, "conversation_introuvable")
            if (uid !in c.optJSONArray("participantUIDs").chaines()) refus(403, "pas_membre")
            val mode = s("mode") ?: refus(400, "mode_manquant")
            obj("ok" to true, "retires" to if (mode == "choix") corps.optJSONArray("messageIds").chaines().size else 0)
        }
    }

    private fun conversation(id: String, uid: String, gestionnaire: Boolean): JSONObject {
        val c = d.conversations[id] ?: d.lire("tchatgzGroupes/$id")?.let { m ->
            obj("id" to id, "nom" to m["nom"], "participantUIDs" to m["participantUIDs"], "gestionnaireUIDs" to m["gestionnaireUIDs"])
                .also { d.conversations[id] = it }
        } ?: refus(404, "conversation_introuvable")
        if (c.optBoolean("dissoute")) refus(409, "dissoute")
        if (uid !in c.optJSONArray("participantUIDs").chaines()) refus(403, "pas_membre")
        if (gestionnaire && uid !in c.optJSONArray("gestionnaireUIDs").chaines()) refus(403, "pas_gestionnaire")
        return c
    }

    private fun miroirConversation(c: JSONObject) = d.ecrire("tchatgzGroupes/${c.getString("id")}", enKotlin(c) as Map<String, Any?>)

    // ------------------------------------------------------------------ points, badges, challenges

    val baremes = mapOf("event_create" to 20, "trip_create" to 30, "bande_create" to 15, "coloc_create" to 15,
        "cagnotte_create" to 10, "pulse_send" to 5, "cdc_create" to 5, "place_create" to 10, "profile_complete" to 50,
        "ai_feature" to 5)

    val niveaux = listOf(
        obj("niveau" to 1, "seuil" to 0, "nom" to "Nouveau", "nomEN" to "Newcomer", "emoji" to "🌱"),
        obj("niveau" to 2, "seuil" to 100, "nom" to "Curieux", "nomEN" to "Curious", "emoji" to "🔎"),
        obj("niveau" to 3, "seuil" to 300, "nom" to "Habitué", "nomEN" to "Regular", "emoji" to "⭐"),
        obj("niveau" to 4, "seuil" to 700, "nom" to "Pilier", "nomEN" to "Pillar", "emoji" to "🏛️"),
        obj("niveau" to 5, "seuil" to 1500, "nom" to "Légende", "nomEN" to "Legend", "emoji" to "👑"),
    )

    private fun gagnes(uid: String) = d.gagnes(uid)
    private fun niveau(uid: String) = niveaux.last { it.getInt("seuil") <= gagnes(uid) }

    private val defis = listOf(
        obj("id" to "nouveau-lieu", "title" to "Un lieu jamais testé", "description" to "Organise un plan dans un lieu où ta bande n'est jamais allée",
            "emoji" to "🧭", "difficulty" to "moyen", "points" to 40, "category" to "exploration", "hint" to "Regarde l'onglet Carte"),
        obj("id" to "pulse-3", "title" to "Trois pulses", "description" to "Envoie trois pulses cette semaine", "emoji" to "⚡",
            "difficulty" to "facile", "points" to 20, "category" to "social", "hint" to "Un pulse = une photo du moment"),
        obj("id" to "invite-1", "title" to "Un nouveau pote", "description" to "Invite quelqu'un qui n'a pas encore de compte",
            "emoji" to "🤝", "difficulty" to "facile", "points" to 25, "category" to "social", "hint" to "Par SMS ou e-mail"),
        obj("id" to "sport", "title" to "On bouge", "description" to "Un plan sportif avec au moins trois potes", "emoji" to "⚽",
            "difficulty" to "difficile", "points" to 60, "category" to "sport", "hint" to "Foot, vélo, rando…"),
    )
    private fun semaine() = LocalDate.now().let { "${it.get(IsoFields.WEEK_BASED_YEAR)}-W${it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}" }
    private fun defisDeLaSemaine() = semaine().hashCode().let { h -> (0..2).map { defis[abs(h + it) % defis.size] }.distinct() }

    private val recompenses = listOf(
        obj("id" to "cafe", "name" to "Un café offert", "points" to 150, "emoji" to "☕", "partner" to "Cafés partenaires"),
        obj("id" to "cine", "name" to "Place de cinéma", "points" to 600, "emoji" to "🎬", "partner" to "Cinémas partenaires"),
    )

    private fun badges(uid: String): List<JSONObject> {
        val invites = d.invitations.values.count { it.optString("inviterUID") == uid && it.optString("status") == "accepted" }
        val filleuls = d.comptes.values.count { it.optString("parrain") == uid }
        val bandes = d.bandes.values.count { uid in d.membres(it) }
        return listOf(
            Triple(obj("id" to "ambassador", "emoji" to "📣", "name" to "Ambassadeur", "nameEN" to "Ambassador", "description" to "Invitations acceptées"), invites, 5),
            Triple(obj("id" to "parrain", "emoji" to "🤝", "name" to "Parrain", "nameEN" to "Sponsor", "description" to "Filleuls inscrits"), filleuls, 1),
            Triple(obj("id" to "bandes", "emoji" to "👥", "name" to "Rassembleur", "nameEN" to "Gatherer", "description" to "Bandes rejointes"), bandes, 3),
            Triple(obj("id" to "points", "emoji" to "🏅", "name" to "Centurion", "nameEN" to "Centurion", "description" to "Points gagnés"), gagnes(uid), 100),
        ).map { (b, progres, seuil) ->
            b.put("threshold", seuil).put("progress", progres).put("unlocked", progres >= seuil)
                .put("progressRatio", (progres.toDouble() / seuil).coerceAtMost(1.0)).put("awardedAt", if (progres >= seuil) maintenant() else 0)
        }
    }

    private fun BackendStub.points() {
        route("GET", "/api/points/grille", publique = true) { obj("niveaux" to niveaux) }
        route("POST", "/api/points/earn") {
            val action = s("action") ?: refus(400, "action_manquante")
            val pts = baremes[action] ?: refus(400, "action_inconnue")
            val objet = s("objectId")
            if (d.points[uid].orEmpty().any { it.optString("action") == action && (objet == null && action == "profile_complete" || objet != null && it.optString("objectId") == objet) })
                return@route obj("points" to 0, "deja" to true, "raison" to "deja")
            d.crediter(uid, action, objet, pts)
            obj("points" to pts, "total" to gagnes(uid), "solde" to d.solde(uid))
        }
        route("GET", "/api/badges/{uid}") {
            val b = badges(v("uid"))
            obj("badges" to b, "totalUnlocked" to b.count { it.optBoolean("unlocked") }, "total" to b.size)
        }
        route("GET", "/api/challenges/weekly") {
            val faits = d.liste("defis/$uid").map { it.optString("cle") }.toSet()
            val liste = defisDeLaSemaine().map { JSONObject(it.toString()).put("completed", "${semaine()}/${it.getString("id")}" in faits) }
            obj("weekId" to semaine(), "completedCount" to liste.count { it.optBoolean("completed") }, "challenges" to liste)
        }
        route("GET", "/api/challenges/rewards") {
            obj("totalPoints" to d.solde(uid), "rewards" to recompenses.map { JSONObject(it.toString()).put("available", d.solde(uid) >= it.getInt("points")) })
        }
        route("POST", "/api/challenges/complete") {
            if (s("weekId") != semaine()) refus(410, "semaine_terminee")
            val defi = defisDeLaSemaine().firstOrNull { it.getString("id") == s("challengeId") } ?: refus(404, "defi_inconnu")
            val cle = "${semaine()}/${defi.getString("id")}"
            if (d.liste("defis/$uid").any { it.optString("cle") == cle }) refus(409, "deja_fait")
            d.liste("defis/$uid").add(obj("cle" to cle))
            d.crediter(uid, "challenge", cle, defi.getInt("points"))
            obj("ok" to true, "pointsAwarded" to defi.getInt("points"))
        }
        route("GET", "/api/passport/{uid}") {
            val u = v("uid")
            if (u in d.supprimes) refus(404, "compte_introuvable")
            val c = d.compteDe(u)
            val n = niveau(u)
            val bandes = d.bandes.values.filter { u in d.membres(it) }
            val evenements = d.fiches.filterKeys { it.startsWith("evenement/") }.values.filter { u in it.optJSONArray("membres").chaines() }
            obj("ok" to true, "passport" to obj(
                "displayName" to c.optString("nom"), "level" to n.getInt("niveau"), "levelTitle" to n.getString("nom"),
                "points" to d.solde(u), "tier" to "standard", "refCode" to Regles.codeParrain(u),
                "memberSince" to java.time.Instant.ofEpochMilli(c.optLong("creeLe", maintenant())).toString().take(10),
                "stats" to obj("eventsTotal" to evenements.size, "eventsOrganized" to evenements.count { it.optString("par") == u },
                    "trips" to d.points[u].orEmpty().count { it.optString("action") == "trip_create" },
                    "coupsDeCoeur" to d.points[u].orEmpty().count { it.optString("action") == "cdc_create" },
                    "pulses" to d.points[u].orEmpty().count { it.optString("action") == "pulse_send" },
                    "messagesSent" to 0, "bands" to bandes.size, "citiesVisited" to 0, "cities" to JSONArray()),
            ))
        }
    }

    // ------------------------------------------------------------------ shop, communities

    private fun BackendStub.boutique() {
        route("GET", "/api/shop/catalog", publique = true) {
            obj("ouverte" to d.boutiqueOuverte, "articles" to d.catalogue.values.map { a ->
                JSONObject(a.toString()).put("disponible", d.boutiqueOuverte && (a.isNull("stock") || a.optInt("stock") > 0))
            })
        }
        route("GET", "/api/shop/purchases/{uid}") {
            if (v("uid") != uid) refus(403, "autre_compte")
            obj("purchases" to d.achats[uid].orEmpty(), "solde" to d.solde(uid))
        }
        route("POST", "/api/shop/redeem") {
            val requete = s("requestId") ?: refus(400, "requestId_manquant")
            d.achats[uid].orEmpty().firstOrNull { it.optString("requestId") == requete }?.let { return@route obj("ok" to true, "purchase" to it, "solde" to d.solde(uid)) }
            if (!d.boutiqueOuverte) refus(409, "shop_closed")
            val a = d.catalogue[s("itemId")] ?: refus(404, "article_inconnu")
            if (corps.optInt("prix", -1) != a.getInt("price")) refus(409, "prix_change", "prix" to a.getInt("price"))
            if (!a.isNull("stock") && a.optInt("stock") <= 0) refus(409, "rupture")
            if (d.solde(uid) < a.getInt("price")) refus(402, "solde_insuffisant", "solde" to d.solde(uid))
            val poste = s("livraison") == "poste"
            val adresse = corps.optJSONObject("adresse")
            if (poste && listOf("nom", "ligne1", "codePostal", "ville").any { adresse?.chaine(it) == null }) refus(400, "adresse_incomplete")
            if (!a.isNull("stock")) a.put("stock", a.optInt("stock") - 1)
            val achat = obj("id" to d.id(), "requestId" to requete, "itemId" to a.getString("id"), "itemName" to a.getString("name"),
                "itemNameEN" to a.optString("nameEN"), "emoji" to a.optString("emoji"), "price" to a.getInt("price"),
                "status" to "en_preparation", "livraison" to if (poste) "poste" else "main_propre", "trackingNumber" to null, "at" to maintenant())
            d.achats.getOrPut(uid) { ArrayList() }.add(achat)
            d.miroirPoints(uid)
            obj("ok" to true, "purchase" to achat, "solde" to d.solde(uid))
        }
        route("POST", "/api/communities/join") {
            val code = s("joinCode")?.uppercase() ?: refus(400, "code_manquant")
            // The communities an admin put in place: `communities/{id}` with its `joinCode`, answered as the app reads a community.
            val c = d.tous("communities").entries.firstOrNull { (it.value["joinCode"] as? String)?.uppercase() == code }
                ?.let { (id, champs) -> enJson(champs + ("id" to id)) as JSONObject }
                ?: refus(404, "code_inconnu", "message" to "Code de communauté inconnu", "messageEn" to "Unknown community code")
            d.compteDe(uid).put("communityId", c.optString("id"))
            d.liste("communaute/${c.optString("id")}").add(obj("uid" to uid, "displayName" to s("displayName")))
            d.ecrire("users/$uid", mapOf("communityId" to c.optString("id")))
            c
        }
        route("POST", "/api/communities/leave") {
            val c = d.compteDe(uid)
            val id = c.chaine("communityId") ?: refus(409, "pas_de_communaute", "message" to "Tu n'es dans aucune communauté", "messageEn" to "You are not in a community")
            c.remove("communityId")
            d.liste("communaute/$id").removeIf { it.optString("uid") == uid }
            d.ecrire("users/$uid", mapOf("communityId" to null))
            obj("ok" to true)
        }
    }

    // ------------------------------------------------------------------ account, reports, weather, transport, live, story, ...

    private fun BackendStub.divers() {
        route("POST", "/api/account/revoke-sessions") {
            val t = java.time.Instant.now().toString()
            d.compteDe(uid).put("sessionsRevoqueesLe", t)
            obj("ok" to true, "revokedAt" to t)
        }
        route("POST", "/api/account/delete") {
            var n = 0
            d.bandes.values.filter { uid in d.membres(it) }.forEach { d.changerMembres(it, retrait = uid); n++ }
            n += d.points.remove(uid)?.size ?: 0
            n += d.achats.remove(uid)?.size ?: 0
            n += d.propositions.remove(uid)?.size ?: 0
            n += d.invitations.values.filter { it.optString("inviterUID") == uid }.onEach { it.put("status", "cancelled") }.size
            d.comptes.remove(uid)?.let { n++ }
            d.supprimes += uid
            d.supprimerCompte(uid)
            d.ecrire("points/$uid", mapOf("total" to null, "gagne" to null, "niveau" to null))
            d.ecrire("profilsPublics/$uid", mapOf("nom" to null, "photoURL" to null))
            obj("ok" to true, "documentsTraites" to n)
        }
        // Reminder from an event's organizer to an invitee: a push and an entry in the invitee's inbox.
        route("POST", "/api/events/{id}/remind") {
            val id = v("id")
            val ev = d.lire("events/$id") ?: refus(404, "objet_introuvable")
            if (ev["organizerFirebaseUID"] != uid) refus(403, "pas_organisateur")
            val cible = s("recipientUID") ?: refus(400, "destinataire_manquant")
            if ((ev["participants"] as? List<*>).orEmpty().none { (it as? Map<*, *>)?.get("firebaseUID") == cible }) refus(400, "pas_invite")
            if (cible in d.supprimes) refus(404, "compte_introuvable")
            val titre = s("eventTitle") ?: ev["title"]?.toString().orEmpty()
            val auteur = s("organizerName") ?: d.nomDe(uid)
            val texte = "$auteur attend ta réponse pour « $titre »"
            d.envoyer("push", cible, texte, "eventId" to id)
            d.ecrire("users/$cible/inbox/${d.id()}", mapOf(
                "type" to "event", "title" to titre, "body" to texte, "fromName" to auteur, "fromUID" to uid, "read" to false,
                "createdAt" to Date(), "updatedAt" to Date(), "emoji" to "📅", "contextType" to "event", "contextId" to id, "actionable" to false))
            obj("sent" to 1)
        }
        route("POST", "/api/reports") {
            val raison = s("reason") ?: refus(400, "raison_manquante")
            if (s("targetId") == null && s("targetUID") == null) refus(400, "cible_manquante")
            val r = obj("id" to d.id(), "reporterUID" to uid, "reporterName" to s("reporterName"), "targetType" to s("targetType"),
                "targetId" to s("targetId"), "targetUID" to s("targetUID"), "reason" to raison, "details" to corps.optString("details"),
                "status" to "recu", "at" to maintenant())
            d.liste("signalements").add(r)
            obj("ok" to true, "id" to r.getString("id"))
        }
        // Weather: no weather service here; a stand-in climate from the latitude and the season.
        route("GET", "/api/weather") {
            val lat = q("lat")?.toDoubleOrNull() ?: refus(400, "lat_manquante")
            val lon = q("lon")?.toDoubleOrNull() ?: refus(400, "lon_manquante")
            fun jour(decalage: Long): JSONObject {
                val date = LocalDate.now().plusDays(decalage)
                val saison = cos(2 * Math.PI * (date.dayOfYear - 200) / 365.0) * (if (lat >= 0) 1 else -1)
                val temp = (30 - abs(lat) * 0.35 + saison * abs(lat) * 0.15 + abs("$date${lat.toInt()}${lon.toInt()}".hashCode()) % 5 - 2).roundToInt().toDouble()
                val code = when { temp < 0 -> 600; temp < 8 -> 803; temp < 15 -> 802; temp < 22 -> 801; else -> 800 }
                return obj("date" to date.toString(), "code" to code, "temp" to temp)
            }
            val auj = jour(0)
            obj("weatherCode" to auj.getInt("code"), "temp" to auj.getDouble("temp"), "lat" to lat, "lon" to lon,
                "forecast" to (1L..5L).map { jour(it) })
        }
        // Parking and soft mobility: no city open-data feed here; three stand-in spots around the point, within the radius.
        route("GET", "/api/parking") {
            val lat = q("lat")?.toDoubleOrNull() ?: refus(400, "lat_manquante"); val lon = q("lon")?.toDoubleOrNull() ?: refus(400, "lon_manquante")
            val rayon = q("radius")?.toIntOrNull() ?: 800
            obj("parkings" to listOf("Parking Centre" to 0.3, "Parking de la Gare" to 0.6, "Parking du Marché" to 0.9).map { (nom, part) ->
                val m = (rayon * part).roundToInt()
                obj("name" to nom, "lat" to lat + m / 111_000.0, "lon" to lon, "distanceMeters" to m, "capacity" to 100 + m / 10, "fee" to "2 €/h")
            })
        }
        route("GET", "/api/mobility") {
            val lat = q("lat")?.toDoubleOrNull() ?: refus(400, "lat_manquante"); val lon = q("lon")?.toDoubleOrNull() ?: refus(400, "lon_manquante")
            val rayon = q("radius")?.toIntOrNull() ?: 500
            obj("vehicles" to listOf(Triple("Vélo'v", "bike", 0.2), Triple("Lime", "scooter", 0.5), Triple("Dott", "bike", 0.8)).map { (op, type, part) ->
                val m = (rayon * part).roundToInt()
                obj("operator" to op, "type" to type, "distanceMeters" to m, "lat" to lat, "lon" to lon + m / 78_000.0, "battery" to 80 - m / 10)
            })
        }
        // Transport: carpools by proximity of the participants' starting points.
        route("POST", "/api/transport/plan") {
            val dest = corps.optJSONObject("destination") ?: refus(400, "destination_manquante")
            val gens = corps.optJSONArray("participants").objets()
            fun km(a: JSONObject, b: JSONObject) = distanceKm(a.optDouble("lat"), a.optDouble("lng"), b.optDouble("lat"), b.optDouble("lng"))
            val restants = gens.sortedByDescending { km(it, dest) }.toMutableList()
            val carpools = JSONArray()
            val seuls = ArrayList<JSONObject>()
            while (restants.isNotEmpty()) {
                val conducteur = restants.removeAt(0)
                val passagers = restants.filter { km(it, conducteur) <= 5.0 }.take(3)
                if (passagers.isEmpty()) { seuls += conducteur; continue }
                restants -= passagers.toSet()
                val dist = km(conducteur, dest)
                carpools.put(obj("driverUID" to conducteur.opt("uid"), "driverName" to conducteur.opt("name"),
                    "passengers" to passagers.map { obj("uid" to it.opt("uid"), "name" to it.opt("name")) },
                    "distanceKm" to dist.arrondi(), "durationMin" to (dist / 50 * 60 + 5 * passagers.size).roundToInt()))
            }
            val solos = seuls.map { p -> val dist = km(p, dest)
                obj("uid" to p.opt("uid"), "name" to p.opt("name"), "distanceKm" to dist.arrondi(),
                    "mode" to if (dist < 3) "marche" else if (dist < 12) "velo" else "voiture",
                    "durationMin" to (dist / (if (dist < 3) 5 else if (dist < 12) 15 else 50) * 60).roundToInt()) }
            val total = gens.sumOf { km(it, dest) }
            obj("carpools" to carpools, "soloRoutes" to solos,
                "alternatives" to gens.filter { km(it, dest) in 2.0..40.0 }.map { obj("uid" to it.opt("uid"), "name" to it.opt("name"), "mode" to "transports_en_commun",
                    "durationMin" to (km(it, dest) / 25 * 60 + 10).roundToInt()) },
                "stats" to obj("participants" to gens.size, "totalKm" to total.arrondi(), "carpoolCount" to carpools.length(),
                    "co2SavedKg" to (carpools.objets().sumOf { it.optDouble("distanceKm") * it.optJSONArray("passengers")!!.length() } * 0.12).arrondi()))
        }
        route("POST", "/api/live/create") {
            val id = d.id()
            val l = obj("liveInputId" to id, "eventId" to s("eventId"), "eventTitle" to s("eventTitle"), "par" to uid,
                "rtmpsUrl" to "rtmps://127.0.0.1:1935/live", "rtmpsKey" to d.id(),
                "watchUrl" to "${BackendStub.base()}/live/$id", "hlsUrl" to "${BackendStub.base()}/live/$id.m3u8")
            d.fiches["live/$id"] = l
            l
        }
        route("DELETE", "/api/live/{id}") {
            val l = d.fiches["live/${v("id")}"] ?: refus(404, "live_introuvable")
            if (l.optString("par") != uid) refus(403, "pas_proprietaire")
            d.fiches.remove("live/${v("id")}")
            obj("ok" to true)
        }
        route("POST", "/api/story/moment") {
            val ev = s("eventId") ?: refus(400, "eventId_manquant")
            val type = s("type") ?: refus(400, "type_manquant")
            val m = obj("id" to d.id(), "eventId" to ev, "type" to type, "content" to s("content"), "caption" to corps.optString("caption"),
                "authorUID" to uid, "authorName" to d.nomDe(uid), "createdAt" to maintenant())
            if (m.chaine("content") == null) refus(400, "contenu_vide")
            d.liste("moments/$ev").add(m)
            obj("ok" to true, "id" to m.getString("id"), "moment" to m)
        }
        route("GET", "/api/story/moments/{ev}") {
            val ms = d.liste("moments/${v("ev")}")
            obj("moments" to ms, "authors" to ms.groupingBy { it.optString("authorUID") }.eachCount())
        }
        route("GET", "/api/story/event/{ev}") { obj("story" to d.fiches["story/${v("ev")}"]) }
        // Assembles the moments, in order, into chapters (one per author run).
        route("POST", "/api/story/assemble") {
            val ev = s("eventId") ?: refus(400, "eventId_manquant")
            val ms = d.liste("moments/$ev")
            if (ms.isEmpty()) refus(404, "aucun_moment")
            val chapitres = ArrayList<JSONObject>()
            var courant: String? = null
            for (m in ms) {
                val ligne = if (m.optString("type") == "text") "« ${m.optString("content")} »" else "une photo${m.chaine("caption")?.let { " ($it)" } ?: ""}"
                if (m.optString("authorName") != courant) {
                    courant = m.optString("authorName")
                    chapitres += obj("title" to "Chapitre ${chapitres.size + 1} — $courant", "narrative" to "$courant partage $ligne.")
                } else chapitres.last().put("narrative", chapitres.last().getString("narrative") + " Puis $ligne.")
            }
            val st = obj("title" to "Le récit de ${ms.map { it.optString("authorName") }.distinct().joinToString(", ")}", "chapters" to chapitres,
                "momentCount" to ms.size, "assembledAt" to maintenant())
            d.fiches["story/$ev"] = st
            obj("ok" to true, "story" to st)
        }
        route("GET", "/api/voicemail/{b}") {
            membreSiConnue(v("b"), uid)
            obj("ok" to true, "messages" to d.liste("vocal/${v("b")}"))
        }
        route("GET", "/api/voicemail/{b}/config") { obj("ok" to true, "enabled" to (d.fiches["vocalcfg/${v("b")}"]?.optBoolean("enabled") ?: true)) }
        route("POST", "/api/voicemail/{b}/toggle") {
            membreSiConnue(v("b"), uid)
            d.fiches["vocalcfg/${v("b")}"] = obj("enabled" to corps.optBoolean("enabled"))
            obj("ok" to true, "enabled" to corps.optBoolean("enabled"))
        }
        route("POST", "/api/voicemail/{b}/record") {
            membreSiConnue(v("b"), uid)
            if (d.fiches["vocalcfg/${v("b")}"]?.optBoolean("enabled") == false) refus(409, "repondeur_desactive")
            val audio = runCatching { java.util.Base64.getDecoder().decode(s("audioBase64")!!.substringAfter(",")) }.getOrNull()
                ?: refus(400, "audio_illisible")
            val m = obj("id" to d.id(), "name" to (s("name") ?: d.nomDe(uid)), "uid" to uid, "audioURL" to d.fichier("audio/mp4", audio),
                "durationSeconds" to corps.optInt("durationSeconds"), "createdAt" to java.time.Instant.now().toString())
            d.liste("vocal/${v("b")}").add(0, m)
            obj("ok" to true, "id" to m.getString("id"), "message" to m)
        }
    }

    fun membreSiConnue(bandeId: String, uid: String) {
        d.bande(bandeId)?.let { if (uid !in d.membres(it)) refus(403, "pas_membre") }
    }

    fun distanceKm(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val r = Math.toRadians(1.0)
        val a = Math.sin((la2 - la1) * r / 2).let { it * it } + cos(la1 * r) * cos(la2 * r) * Math.sin((lo2 - lo1) * r / 2).let { it * it }
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    fun Double.arrondi() = (this * 10).roundToInt() / 10.0

    // ------------------------------------------------------------------ band extras (events, games, pools, serendipity, fantome, ...)

    private fun BackendStub.bandesExtras() {
        route("POST", "/api/bands/{b}/events") {
            d.bandeDe(v("b"), uid)
            val e = obj("id" to d.id(), "bandId" to v("b"), "title" to (s("title") ?: refus(400, "titre_manquant")), "description" to s("description"),
                "emoji" to s("emoji"), "par" to uid, "membres" to listOf(uid), "rsvp" to obj(uid to "going"), "createdAt" to maintenant())
            d.fiches["evenement/${e.getString("id")}"] = e
            obj("ok" to true, "id" to e.getString("id"), "event" to e)
        }
        route("POST", "/api/bands/{b}/events/{e}/rsvp") {
            d.bandeDe(v("b"), uid)
            val e = d.fiches["evenement/${v("e")}"] ?: refus(404, "evenement_introuvable")
            val statut = s("status") ?: refus(400, "status_manquant")
            e.getJSONObject("rsvp").put(uid, statut)
            val m = e.optJSONArray("membres").chaines().toMutableSet().apply { if (statut == "going") add(uid) else remove(uid) }
            e.put("membres", JSONArray(m))
            obj("ok" to true, "going" to m.size)
        }
        route("POST", "/api/bands/{b}/games") {
            d.bandeDe(v("b"), uid)
            val g = obj("id" to d.id(), "bandId" to v("b"), "gameType" to (s("gameType") ?: refus(400, "type_manquant")),
                "maxPlayers" to corps.optInt("maxPlayers", 8), "players" to listOf(uid), "par" to uid, "status" to "ouvert")
            d.fiches["jeu/${g.getString("id")}"] = g
            obj("ok" to true, "id" to g.getString("id"), "game" to g)
        }
        route("POST", "/api/bands/{b}/games/{g}/join") {
            d.bandeDe(v("b"), uid)
            val g = d.fiches["jeu/${v("g")}"] ?: refus(404, "partie_introuvable")
            val p = g.optJSONArray("players").chaines()
            if (uid !in p && p.size >= g.optInt("maxPlayers")) refus(409, "partie_complete")
            g.put("players", JSONArray((p + uid).distinct()))
            obj("ok" to true, "players" to g.getJSONArray("players"))
        }
        route("POST", "/api/bands/{b}/pools") {
            d.bandeDe(v("b"), uid)
            val cible = corps.optDouble("targetAmount", 0.0)
            if (cible <= 0) refus(400, "montant_invalide")
            val p = obj("id" to d.id(), "bandId" to v("b"), "title" to (s("title") ?: refus(400, "titre_manquant")), "targetAmount" to cible,
                "collected" to 0.0, "emoji" to s("emoji"), "par" to uid)
            d.fiches["cagnotte/${p.getString("id")}"] = p
            obj("ok" to true, "id" to p.getString("id"), "pool" to p)
        }
        // The band hub's lists: the records the POST routes above keep, for this band.
        listOf("events" to "evenement/", "games" to "jeu/", "pools" to "cagnotte/").forEach { (cle, prefixe) ->
            route("GET", "/api/bands/{b}/$cle") {
                d.bandeDe(v("b"), uid)
                obj(cle to JSONArray(d.fiches.filterKeys { it.startsWith(prefixe) }.values.filter { it.optString("bandId") == v("b") }))
            }
        }
        route("PUT", "/api/bands/{b}/monetize") {
            val b = d.bandeDe(v("b"), uid)
            if (b.chaine("ownerUID") != null && b.optString("ownerUID") != uid) refus(403, "pas_proprietaire")
            val prix = corps.optDouble("monthlyPrice", 0.0)
            if (corps.optBoolean("isPaid") && prix <= 0) refus(400, "prix_invalide")
            b.put("isPaid", corps.optBoolean("isPaid")).put("monthlyPrice", prix)
            obj("ok" to true, "isPaid" to corps.optBoolean("isPaid"), "monthlyPrice" to prix)
        }
        route("GET", "/api/heartbeat/{b}") {
            membreSiConnue(v("b"), uid)
            val evs = d.fiches.values.count { it.optString("bandId") == v("b") && it.has("rsvp") }
            val vocaux = d.liste("vocal/${v("b")}").size
            val score = (evs * 20 + vocaux * 5).coerceAtMost(100)
            obj("ok" to true, "score" to score, "beatInterval" to (3.0 - score / 50.0).coerceAtLeast(0.6),
                "moodLabel" to when { score >= 70 -> "🔥 En feu"; score >= 30 -> "💓 Vivante"; score > 0 -> "🙂 Calme"; else -> "💤 Endormi" },
                "colorHex" to when { score >= 70 -> "#FF6B6B"; score >= 30 -> "#3AF4B0"; score > 0 -> "#74B9FF"; else -> "#636E72" },
                "activity" to obj("messages" to vocaux, "pulses" to 0, "events" to evs, "cdcs" to 0))
        }
        // The band organism's vital sheet, worked out from the band's plans and voice messages.
        route("GET", "/api/bands/{b}/vital") {
            val b = d.bandeDe(v("b"), uid)
            val evs = d.fiches.values.count { it.optString("bandId") == v("b") && it.has("rsvp") }
            val vocaux = d.liste("vocal/${v("b")}").size
            val ev = (evs * 20).coerceAtMost(60); val msg = (vocaux * 5).coerceAtMost(20); val eng = (d.membres(b).size * 5).coerceAtMost(20)
            val score = ev + msg + eng
            val etat = when { score >= 80 -> "thriving"; score >= 50 -> "healthy"; score >= 20 -> "quiet"; else -> "hibernating" }
            obj("vitalScore" to score, "bpm" to 50 + score, "state" to etat,
                "emoji" to mapOf("thriving" to "🔥", "healthy" to "💚", "quiet" to "😴", "hibernating" to "🐻")[etat],
                "breakdown" to obj("eventScore" to ev, "messageScore" to msg, "proximityScore" to 0, "contentScore" to 0, "engagementScore" to eng, "debtPenalty" to 0),
                "personality" to obj("label" to if (evs >= 3) "Bande active" else "Naissante", "emoji" to if (evs >= 3) "🌳" else "🌱",
                    "description" to "$evs plan(s), ${d.membres(b).size} membre(s)"),
                "health" to if (score >= 50) "healthy" else "quiet")
        }
        route("GET", "/api/social-graph/{b}") {
            val b = d.bandeDe(v("b"), uid)
            val evs = d.fiches.values.filter { it.optString("bandId") == v("b") && it.has("rsvp") }
            obj("stats" to obj("bandName" to b.optString("nom"), "memberCount" to d.membres(b).size, "totalEvents" to evs.size,
                "totalHours" to evs.size * 3, "totalKm" to 0, "totalPlaces" to 0, "totalCities" to 0,
                "totalPhotos" to evs.sumOf { e -> d.liste("moments/${e.optString("id")}").count { it.optString("type") == "photo" } },
                "awards" to JSONArray(), "daysSinceLastEvent" to (evs.maxOfOrNull { it.optLong("createdAt") }?.let { ((maintenant() - it) / JOUR).toInt() } ?: -1)))
        }
        // Serendipity: two enabled members of a band who check in near each other.
        route("GET", "/api/serendipity/status/{b}") {
            membreSiConnue(v("b"), uid)
            val f = d.fiches.getOrPut("serendip/${v("b")}") { obj("enabledMembers" to JSONArray(), "total" to 0) }
            obj("ok" to true, "enabledMembers" to f.getJSONArray("enabledMembers"), "totalSerendipities" to f.optInt("total"),
                "lastTriggered" to f.opt("lastTriggered"))
        }
        route("POST", "/api/serendipity/toggle") {
            val b = s("bandId") ?: refus(400, "bandId_manquant")
            membreSiConnue(b, uid)
            val f = d.fiches.getOrPut("serendip/$b") { obj("enabledMembers" to JSONArray(), "total" to 0) }
            val m = f.getJSONArray("enabledMembers").chaines().toMutableSet().apply { if (corps.optBoolean("enabled")) add(uid) else remove(uid) }
            f.put("enabledMembers", JSONArray(m))
            obj("ok" to true, "enabled" to corps.optBoolean("enabled"))
        }
        route("POST", "/api/serendipity/check") { serendipite(uid, s("bandId")) }
        route("POST", "/api/serendipity/ping") { serendipite(uid, null) }
        // Fantome: an anonymous poll of a band; the plan is the most chosen slot.
        route("POST", "/api/fantome/create") {
            val b = d.bandeDe(s("groupId") ?: refus(400, "groupId_manquant"), uid)
            val id = d.id()
            d.fiches["fantome/$id"] = obj("sessionId" to id, "groupId" to b.getString("id"), "question" to (s("question") ?: refus(400, "question_manquante")),
                "status" to "collecting", "answeredUIDs" to JSONArray(), "answers" to JSONArray(), "totalMembers" to d.membres(b).size,
                "expiresAt" to maintenant() + corps.optInt("durationHours", 24) * 3_600_000L)
            obj("ok" to true, "sessionId" to id)
        }
        route("GET", "/api/fantome/status/{id}") {
            val f = fantome(v("id"), uid)
            JSONObject(f.toString()).apply { remove("answers"); put("ok", true).put("answersCount", f.getJSONArray("answers").length()) }
        }
        route("POST", "/api/fantome/answer/{id}") { repondreFantome(v("id"), uid, corps) }
        route("POST", "/api/fantome/answer") { repondreFantome(s("sessionId") ?: refus(400, "sessionId_manquant"), uid, corps) }
        route("POST", "/api/fantome/resolve/{id}") { resoudreFantome(v("id"), uid) }
        route("POST", "/api/fantome/resolve") { resoudreFantome(s("sessionId") ?: refus(400, "sessionId_manquant"), uid) }
    }

    private fun Appel.serendipite(uid: String, bandeId: String?): JSONObject {
        val lat = corps.optDouble("lat", Double.NaN); val lng = corps.optDouble("lng", Double.NaN)
        if (lat.isNaN() || lng.isNaN()) refus(400, "position_manquante")
        d.fiches["position/$uid"] = obj("lat" to lat, "lng" to lng, "at" to maintenant())
        val bandes = d.fiches.filterKeys { it.startsWith("serendip/") }
            .filter { (k, f) -> (bandeId == null || k == "serendip/$bandeId") && uid in f.getJSONArray("enabledMembers").chaines() }
        val proches = bandes.flatMap { (k, f) ->
            f.getJSONArray("enabledMembers").chaines().filter { it != uid }.mapNotNull { autre ->
                d.fiches["position/$autre"]?.takeIf { p -> maintenant() - p.optLong("at") < 900_000 &&
                    distanceKm(lat, lng, p.optDouble("lat"), p.optDouble("lng")) <= 0.5 }?.let { autre to k }
            }
        }
        proches.map { it.second }.distinct().forEach { k -> d.fiches[k]!!.put("total", d.fiches[k]!!.optInt("total") + 1).put("lastTriggered", java.time.Instant.now().toString()) }
        proches.forEach { (autre, _) -> d.envoyer("push", autre, "${d.nomDe(uid)} est tout près !") }
        return obj("ok" to true, "triggered" to proches.isNotEmpty(), "friends" to proches.map { obj("uid" to it.first, "name" to d.nomDe(it.first)) })
    }

    private fun fantome(id: String, uid: String): JSONObject {
        val f = d.fiches["fantome/$id"] ?: refus(404, "session_introuvable")
        d.bandeDe(f.getString("groupId"), uid)
        return f
    }

    private fun repondreFantome(id: String, uid: String, corps: JSONObject): JSONObject {
        val f = fantome(id, uid)
        if (f.optString("status") != "collecting") refus(409, "session_close")
        if (uid in f.getJSONArray("answeredUIDs").chaines()) refus(409, "deja_repondu")
        f.getJSONArray("answeredUIDs").put(uid)
        f.getJSONArray("answers").put(JSONObject(corps.toString()).apply { remove("sessionId") })
        return obj("ok" to true, "answersCount" to f.getJSONArray("answers").length())
    }

    private fun resoudreFantome(id: String, uid: String): JSONObject {
        val f = fantome(id, uid)
        val reponses = f.getJSONArray("answers").objets()
        if (reponses.isEmpty()) refus(409, "aucune_reponse")
        val creneau = reponses.mapNotNull { it.chaine("slot") ?: it.chaine("availability") }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: "flexible"
        val idees = reponses.mapNotNull { it.chaine("answer") ?: it.chaine("freeText") }
        f.put("status", "resolved").put("resultPlan", obj("title" to "${f.optString("question")} — ${creneau.replace('_', ' ')}",
            "description" to "Créneau choisi par ${reponses.size} réponse(s)" + (idees.takeIf { it.isNotEmpty() }?.let { ". Idées : " + it.joinToString(" ; ") } ?: "."),
            "slot" to creneau))
        return obj("ok" to true, "resultPlan" to f.getJSONObject("resultPlan"))
    }
}
