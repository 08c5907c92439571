// Stand-in for the app's backend server: what the server keeps, in memory, and the rules shared by
// its routes (accounts, bands, points, the outbox of SMS, e-mails and pushes it "sends").
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.Normalizer
import java.util.UUID

class Donnees {
    /** uid -> account as the server knows it (nom, photoURL, email, emails, phone, phoneE164, ...). */
    val comptes = HashMap<String, JSONObject>()
    val supprimes = HashSet<String>()
    val bandes = HashMap<String, JSONObject>()
    val liens = HashMap<String, JSONObject>()
    val demandes = HashMap<String, LinkedHashMap<String, String>>()
    /** uid -> band proposals waiting for that user's answer. */
    val propositions = HashMap<String, MutableList<JSONObject>>()
    val invitations = LinkedHashMap<String, JSONObject>()
    /** What the server sent: {canal: sms|email|push, a, texte, ...}. A test reads codes here. */
    val envois = ArrayList<JSONObject>()
    val conversations = HashMap<String, JSONObject>()
    /** uid -> points ledger entries {action, objectId, points, at}. */
    val points = HashMap<String, MutableList<JSONObject>>()
    val achats = HashMap<String, MutableList<JSONObject>>()
    val catalogue = LinkedHashMap<String, JSONObject>()
    var boutiqueOuverte = true
    /** Any other record, by "kind/id" (fantome/…, chaos/…, story/…, live/…, …). */
    val fiches = LinkedHashMap<String, JSONObject>()
    /** Lists of records by "kind/id" (moments/eventId, vocal/bandId, reports/all, …). */
    val listes = HashMap<String, MutableList<JSONObject>>()
    val fichiers = HashMap<String, Pair<String, ByteArray>>()

    init {
        listOf(
            obj("id" to "gourde", "name" to "Gourde Togezer", "nameEN" to "Togezer bottle", "description" to "Gourde isotherme 50 cl",
                "descriptionEN" to "50 cl insulated bottle", "price" to 400, "emoji" to "🥤", "stock" to 25),
            obj("id" to "tshirt", "name" to "T-shirt de la bande", "nameEN" to "Crew T-shirt", "description" to "Coton bio, tailles S à XL",
                "descriptionEN" to "Organic cotton, sizes S to XL", "price" to 900, "emoji" to "👕", "stock" to 10),
            obj("id" to "stickers", "name" to "Planche de stickers", "nameEN" to "Sticker sheet", "description" to "12 stickers",
                "descriptionEN" to "12 stickers", "price" to 120, "emoji" to "✨", "stock" to JSONObject.NULL),
        ).forEach { catalogue[it.getString("id")] = it }
    }

    // ------------------------------------------------------------ seeding (tests, start command)

    /** Declares an account the server knows (as if it had read it from the user's documents). */
    fun compte(uid: String, nom: String, email: String? = null, phone: String? = null, phoneVerified: Boolean = false): JSONObject =
        synchronized(this) {
            compteDe(uid).apply {
                put("nom", nom)
                email?.let { put("email", it.lowercase()); put("emailVerified", true) }
                phone?.let { p -> Regles.telephone(p)?.let { put("phone", p); put("phoneE164", it) } }
                put("phoneVerified", phoneVerified && has("phoneE164"))
                if (phoneVerified) put("trouvableParTelephone", true)
            }
        }

    /** Puts a band proposal in [uid]'s list (the server makes them after a shared event). */
    fun proposer(uid: String, proposition: JSONObject) =
        synchronized(this) { propositions.getOrPut(uid) { ArrayList() }.add(proposition) }

    // ------------------------------------------------------------ shared rules

    fun compteDe(uid: String): JSONObject = comptes.getOrPut(uid) {
        val d = lire("users/$uid").orEmpty()
        val a = BackendStub.documents?.let { runCatching { it.compte(uid) }.getOrNull() }.orEmpty()
        val nom = (d["displayName"] ?: a["displayName"] ?: listOfNotNull(d["firstName"], d["lastName"]).joinToString(" ")).toString()
        obj(
            "uid" to uid, "nom" to nom, "photoURL" to (d["photoURL"] ?: d["avatarURL"]),
            "email" to (a["email"] ?: d["email"])?.toString()?.lowercase(), "emailVerified" to (a["emailVerified"] == true),
            "motDePasse" to ((a["providers"] as? List<*>)?.contains("password") == true),
            "emails" to JSONArray(), "phoneVerified" to false, "trouvableParTelephone" to false,
            "creeLe" to System.currentTimeMillis(),
        ).also { c -> (d["phone"] as? String)?.let { p -> Regles.telephone(p)?.let { c.put("phone", p).put("phoneE164", it) } } }
    }

    /** The server's projection of an account: re-read from its documents, keeping what only the server knows, into `profilsPublics/{uid}`. */
    fun projeter(uid: String): Map<String, Any?> {
        comptes.remove(uid)?.let { ancien ->
            val c = compteDe(uid)
            listOf("phone", "phoneE164", "phoneVerified", "trouvableParTelephone", "emails", "parrain", "communityId", "creeLe")
                .forEach { k -> if (ancien.has(k)) c.put(k, ancien.get(k)) }
            if (c.optString("nom").isBlank()) c.put("nom", ancien.optString("nom"))
        }
        val c = compteDe(uid)
        val profil = mapOf("nom" to c.optString("nom"), "photoURL" to c.opt("photoURL")?.takeIf { it != JSONObject.NULL },
            "emailVerified" to c.optBoolean("emailVerified"), "phoneVerified" to c.optBoolean("phoneVerified"))
        ecrire("profilsPublics/$uid", profil)
        return profil
    }

    fun nomDe(uid: String): String = compteDe(uid).chaine("nom") ?: uid.take(6)

    /** The band, from what the server keeps (its name as the app last wrote it), or read once from the app's documents. */
    fun bande(id: String): JSONObject? = bandes[id]?.also { b -> lire("groups/$id")?.get("name")?.let { b.put("nom", it) } } ?: lire("groups/$id")?.let { d ->
        obj(
            "id" to id, "nom" to (d["name"] ?: ""), "emoji" to d["emoji"], "ownerUID" to d["ownerUID"],
            "membres" to ((d["memberUIDs"] as? List<*>)?.map { it.toString() } ?: emptyList<String>()),
            "actif" to (d["actif"] != false), "lienActif" to d["lienActif"],
        ).also { bandes[id] = it }
    }

    /**
     * The band for a call made by [uid]: refused if [uid] is not a member. A band the server has
     * never heard of is learnt from this call, with its caller as first member.
     */
    fun bandeDe(id: String, uid: String): JSONObject {
        val b = bande(id) ?: obj("id" to id, "nom" to "", "membres" to listOf(uid), "ownerUID" to uid, "actif" to true)
            .also { bandes[id] = it }
        if (uid !in membres(b)) refus(403, "pas_membre")
        return b
    }

    fun membres(b: JSONObject): List<String> = b.optJSONArray("membres").chaines()

    fun nouvelleBande(nom: String, emoji: String?, membres: Collection<String>, owner: String): JSONObject {
        val id = id()
        val b = obj("id" to id, "nom" to nom, "emoji" to emoji, "membres" to membres.distinct(), "ownerUID" to owner, "actif" to true)
        bandes[id] = b
        ecrire("groups/$id", mapOf("id" to id, "name" to nom, "emoji" to emoji, "memberUIDs" to membres.distinct(),
            "ownerUID" to owner, "actif" to true, "createdAt" to java.time.Instant.now().toString()))
        return b
    }

    fun changerMembres(b: JSONObject, ajout: String? = null, retrait: String? = null) {
        val m = membres(b).toMutableList()
        ajout?.let { if (it !in m) m += it }
        retrait?.let { m -= it }
        b.put("membres", JSONArray(m))
        ecrire("groups/${b.getString("id")}", mapOf("memberUIDs" to m))
    }

    fun solde(uid: String): Int =
        gagnes(uid) - achats[uid].orEmpty().sumOf { it.optInt("price") }

    fun gagnes(uid: String): Int = points[uid].orEmpty().sumOf { it.optInt("points") }

    fun crediter(uid: String, action: String, objet: String?, pts: Int): JSONObject =
        obj("action" to action, "objectId" to objet, "points" to pts, "at" to System.currentTimeMillis())
            .also { points.getOrPut(uid) { ArrayList() }.add(it); miroirPoints(uid) }

    /** The points document the app listens to: balance, total earned, level. */
    fun miroirPoints(uid: String) = ecrire("points/$uid", mapOf("total" to solde(uid).toLong(), "gagne" to gagnes(uid).toLong(),
        "niveau" to RoutesDonnees.niveaux.last { it.getInt("seuil") <= gagnes(uid) }.getInt("niveau").toLong()))

    fun envoyer(canal: String, a: String, texte: String, vararg extra: Pair<String, Any?>): JSONObject =
        obj("canal" to canal, "a" to a, "texte" to texte, "at" to System.currentTimeMillis(), *extra).also { envois += it }

    fun liste(cle: String): MutableList<JSONObject> = listes.getOrPut(cle) { ArrayList() }

    /** Keeps [octets] and gives the URL the server serves them at. */
    fun fichier(type: String, octets: ByteArray): String {
        val id = id()
        fichiers[id] = type to octets
        return "${BackendStub.base()}/fichiers/$id"
    }

    fun id(): String = UUID.randomUUID().toString().replace("-", "").take(20)

    fun lire(chemin: String): Map<String, Any?>? = BackendStub.documents?.let { runCatching { it.lire(chemin) }.getOrNull() }

    fun tous(chemin: String): Map<String, Map<String, Any?>> = BackendStub.documents?.let { runCatching { it.tous(chemin) }.getOrNull() }.orEmpty()

    fun ecrire(chemin: String, champs: Map<String, Any?>) {
        BackendStub.documents?.let { runCatching { it.ecrire(chemin, champs) } }
    }

    /** The band's games played in its events (Firestore `games`) that ended, in the shape of the hub's games. */
    fun partiesFinies(bande: String): List<JSONObject> = tous("games").values
        .filter { it["bandId"] == bande && it["phase"] == "ended" }.map { obj("gameType" to it["gameId"], "players" to JSONArray(it["playerUIDs"] as? List<*> ?: emptyList<Any>())) }

    fun supprimerCompte(uid: String) {
        BackendStub.documents?.let { runCatching { it.supprimerCompte(uid) } }
    }
}

/** Normalisation and fingerprints, the same rules the client applies before it sends them. */
object Regles {
    fun telephone(brut: String?): String? {
        if (brut.isNullOrBlank()) return null
        var n = brut.trim().filter { !it.isWhitespace() && it !in ".-()" }
        if (n.startsWith("00")) n = "+" + n.substring(2)
        val d = n.filter { it.isDigit() }
        return when {
            n.startsWith("+") -> if (d.length in 8..15) "+$d" else null
            d.length == 10 && d.startsWith("0") -> "+33" + d.substring(1)
            d.length == 9 && !d.startsWith("0") -> "+33$d"
            d.length in 11..15 -> "+$d"
            else -> null
        }
    }

    fun email(brut: String?): String? {
        val e = brut?.trim()?.lowercase() ?: return null
        val at = e.indexOf('@')
        val domaine = e.substring(at + 1)
        return e.takeIf { at > 0 && e.count { it == '@' } == 1 && e.none { it.isWhitespace() } && domaine.indexOf('.', 1) in 1 until domaine.length - 1 }
    }

    fun nom(brut: String?): String {
        val s = Normalizer.normalize(brut.orEmpty(), Normalizer.Form.NFD).filter { it.code !in 0x0300..0x036F }.lowercase()
        return s.split(Regex("[^a-z]+")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    fun sha256(texte: String): String =
        MessageDigest.getInstance("SHA-256").digest(texte.toByteArray()).joinToString("") { "%02x".format(it) }

    fun empreinte(identifiant: String) = sha256("tgz:020:$identifiant")
    fun empreinteNomComplet(nom: String) = sha256("tgz:023:nom:$nom")
    fun empreintePrenom(prenom: String) = sha256("tgz:023:prenom:$prenom")

    /** The referral code of an account: stable, derived from its uid. */
    fun codeParrain(uid: String) = "TGZ" + sha256("parrain:$uid").filter { it.isLetterOrDigit() }.take(5).uppercase()
}
