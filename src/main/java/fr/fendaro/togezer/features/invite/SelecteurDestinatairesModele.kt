package fr.fendaro.togezer.features.invite

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.potes.AndroidContact
import fr.fendaro.togezer.data.trouvable.Demandes
import fr.fendaro.togezer.data.trouvable.Empreintes
import fr.fendaro.togezer.data.trouvable.PeutEtreSurTogezer
import fr.fendaro.togezer.data.trouvable.RapprochementContacts
import fr.fendaro.togezer.data.trouvable.RessemblancesContacts
import fr.fendaro.togezer.features.onboarding.OnboardingManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Same log tag as chargerBande, so both show under one filter.
 */
private const val TAG = "Selecteur"

/**
 * Cerveau du sélecteur de destinataires : carnet, rapprochement Togezer,
 * recherche, sélection et envoi des invitations.
 */
class SelecteurDestinatairesModele(
    val contexte: ContexteInvitation,
    selectionInitiale: List<Destinataire>,
    context: Context,
    private val scope: CoroutineScope
) {
    internal val ctx: Context = context.applicationContext

    // ──────────────────────────────────────────────────────────────────
    //  État observé
    // ──────────────────────────────────────────────────────────────────

    var recherche by mutableStateOf("")
        private set

    // Liste Togezer
    sealed class EtatTogezer {
        /** Lecture ou rapprochement en cours. */
        data object Chargement : EtatTogezer()
        /** Liste prête, au moins une fiche rapprochée. */
        data object Pret : EtatTogezer()
        /** Carnet joignable, aucune fiche rapprochée. */
        data object AucunRapproche : EtatTogezer()
        /** Carnet vide. */
        data object CarnetVide : EtatTogezer()
        /** Accès au carnet refusé. */
        data object CarnetRefuse : EtatTogezer()
        /** Rapprochement impossible, avec la raison affichable. */
        data class VerificationImpossible(val raison: String) : EtatTogezer()
    }

    var etatTogezer by mutableStateOf<EtatTogezer>(EtatTogezer.Chargement)
        private set

    /** Fiches sur Togezer (carnet et extras), puis résultats du serveur hors doublons. */
    var sectionTogezer by mutableStateOf<List<Destinataire>>(emptyList())
        private set
    /** Fiches à inviter : pas sur Togezer, hors « peut-être ». */
    var sectionAInviter by mutableStateOf<List<Destinataire>>(emptyList())
        private set
    /** Fiches du carnet peut-être sur Togezer (partie visible). */
    var sectionPeutEtre by mutableStateOf<List<Destinataire>>(emptyList())
        private set
    /** Total avant repli de cette section. */
    var peutEtreNombre by mutableStateOf(0)
        private set
    var peutEtreDeplie by mutableStateOf(false)
        private set

    var rechercheEnCours by mutableStateOf(false)
        internal set
    var erreurRecherche by mutableStateOf<String?>(null)
        internal set

    var ordreSelection by mutableStateOf<List<String>>(emptyList())
        private set  // ids, ordre de sélection

    val nombreSelectionnes: Int get() = ordreSelection.size

    fun estSelectionne(d: Destinataire): Boolean = d.id in ordreSelection

    fun selectionCourante(): List<Destinataire> = ordreSelection.mapNotNull { selection[it] }

    sealed class Phase {
        data object Choix : Phase()
        data class Envoi(val fait: Int, val total: Int) : Phase()
        data object Resultats : Phase()
    }

    var phase by mutableStateOf<Phase>(Phase.Choix)
        private set

    var resultats by mutableStateOf<List<ResultatInvitation>>(emptyList())
        private set

    var erreurEnvoi by mutableStateOf<String?>(null)
        private set

    var saisieDirecte by mutableStateOf<SaisieDirecte?>(null)
        private set

    /** Prénom du destinataire (vide s'il y en a plusieurs) quand des invitations
     *  sont parties par SMS faute de compte trouvé. */
    var demandeTelephonePour by mutableStateOf<String?>(null)

    // ──────────────────────────────────────────────────────────────────
    //  État interne
    // ──────────────────────────────────────────────────────────────────

    // Identités déjà présentes dans la bande ou l'événement.
    private var uidsPresents by mutableStateOf<Set<String>>(emptySet())
    private var coordonneesPresentes by mutableStateOf<Set<String>>(emptySet())
    // Ids à prévenir même s'ils semblent déjà là.
    private var aPrevenir by mutableStateOf<Set<String>>(emptySet())

    private val selection = LinkedHashMap<String, Destinataire>()

    // Cache local : fiches du carnet (avec UID s'il est déjà rapproché).
    internal var carnet: List<Destinataire> = emptyList()
    private var fiches: List<AndroidContact> = emptyList()

    // Résultats de la recherche serveur en cours.
    internal var resultatsServeur: List<Destinataire> = emptyList()

    // Ids des fiches de la section « Peut-être sur Togezer ».
    private var idsPeutEtre: List<String> = emptyList()

    // Fiches sélectionnées hors carnet.
    private var extras = mutableListOf<Destinataire>()

    private var tacheRecherche: Job? = null

    private var rapprochementComplet = false

    // ──────────────────────────────────────────────────────────────────
    //  Init
    // ──────────────────────────────────────────────────────────────────

    init {
        // Sélection initiale, sinon celle mémorisée pour ce contexte.
        val initiales = selectionInitiale.ifEmpty { SelectionsEnCours.parContexte[contexte.cle].orEmpty() }
        // Duplicate ids in the initial selection are kept only once, at their first position.
        val ordre = mutableListOf<String>()
        initiales.forEach { d ->
            if (d.id !in selection) {
                selection[d.id] = d
                ordre.add(d.id)
                extras.add(d)
            }
        }
        ordreSelection = ordre
        // Everything selected at start is marked to be notified, so dejaLa never blocks these
        // fiches even if they already appear as present.
        aPrevenir = ordre.toSet()
        recalculer()

        // Nouvelles ressemblances : relire la section « Peut-être ». La première
        // émission (valeur courante) est ignorée.
        scope.launch {
            // drop(1) skips the value the flow already holds at collection time, so only later
            // version changes trigger a reload of the « peut-être » section.
            RessemblancesContacts.version.drop(1).collect { reprendreRessemblances() }
        }
    }

    fun dejaLa(d: Destinataire): Boolean {
        // aPrevenir wins over every other test. A uid match is checked before coordinates; with no
        // known coordinates the comparison is skipped.
        if (d.id in aPrevenir) return false
        val uid = d.uid
        if (uid != null && uid in uidsPresents) return true
        if (coordonneesPresentes.isEmpty()) return false
        return d.coordonneesNormalisees.any { it in coordonneesPresentes }
    }

    // ──────────────────────────────────────────────────────────────────
    //  Lecture du carnet
    // ──────────────────────────────────────────────────────────────────

    /**
     * Charge la liste : présents, lecture du carnet, puis rapprochement Togezer
     * et ressemblances.
     */
    suspend fun charger(acces: Boolean, forcer: Boolean = false) {
        calculerPresents()

        if (!acces) {
            etatTogezer = EtatTogezer.CarnetRefuse
            recalculer()
            return
        }

        etatTogezer = EtatTogezer.Chargement
        idsPeutEtre = emptyList()
        rapprochementComplet = false

        val masques = ContactsMasques.charger(ctx)
        // Hidden contacts are filtered out before the Destinataire list is built, so they never
        // appear in any section.
        fiches = CarnetTelephone.lire(ctx, forcer).filter { it.id !in masques }
        carnet = fiches.map { Destinataire.depuisContact(it) }
        // Reconciliation runs before the first render, so selected extras that match a carnet
        // fiche show up as that fiche.
        reconcilier()
        recalculer()
        // Rendre la liste avant le rapprochement, qui l'enrichit ensuite
        // (uid, photo, macarons).

        if (carnet.isEmpty()) {
            etatTogezer = EtatTogezer.CarnetVide
            return
        }
        // Rapprochement needs a signed-in account. Guests keep the carnet list without uids.
        if (AuthManager.isGuest() || FirebaseAuth.getInstance().currentUser == null) {
            etatTogezer = EtatTogezer.VerificationImpossible(
                ctx.getString(R.string.selecteur_togezer_impossible_non_connecte)
            )
            return
        }

        val etat = RapprochementContacts.rapprocherAvecEtat(fiches)
        carnet = carnet.map { d ->
            val id = d.contactIdentifier ?: return@map d
            val trouve = etat.parContact[id] ?: return@map d
            d.copy(uid = trouve.uid, photoURL = trouve.photoURL, macarons = trouve.macarons)
        }
        reconcilier()
        recalculer()

        val joignables = carnet.count { it.surTogezer }
        etatTogezer = when {
            !etat.complet -> EtatTogezer.VerificationImpossible(
                raisonVerificationImpossible(etat.refus?.code)
            )
            joignables > 0 -> EtatTogezer.Pret
            else -> EtatTogezer.AucunRapproche
        }
        Log.d(
            "Selecteur",
            "🟪 ${contexte.cle} : ${carnet.size} fiche(s), $joignables sur Togezer, " +
                "rapprochement ${if (etat.complet) "complet" else "incomplet"}"
        )

        // Un rapprochement incomplet ne sert pas à « peut-être sur Togezer ».
        rapprochementComplet = etat.complet
        // « Peut-être » is only computed after a complete rapprochement. Otherwise fiches that
        // could not be checked would be shown as possible matches.
        if (!etat.complet) return
        chargerRessemblances()
    }

    /**
     * Recalcule la section « Peut-être sur Togezer » à partir de ressemblances
     * fraîches, sans refaire le rapprochement.
     */
    internal suspend fun reprendreRessemblances() {
        // Nothing to redo when no « peut-être » fiche is shown and no complete rapprochement
        // allows a new computation. If fiches are shown after an incomplete rapprochement, they
        // are still cleared below, but not recomputed.
        if (idsPeutEtre.isEmpty() && !rapprochementComplet) return
        idsPeutEtre = emptyList()
        // Effacer les anciennes ressemblances.
        carnet = carnet.map { d -> if (d.ressemblance == null) d else d.copy(ressemblance = null) }
        reconcilier()
        recalculer()
        if (rapprochementComplet) chargerRessemblances()
    }

    private fun fichesPeutEtre(): List<PeutEtreSurTogezer.Fiche> =
        carnet.map {
            PeutEtreSurTogezer.Fiche(
                it.nom,
                it.emails.isNotEmpty(),
                it.surTogezer
            )
        }

    /**
     * Demande au serveur les inscrits homonymes des fiches, par empreinte de nom.
     */
    private suspend fun chargerRessemblances() {
        val empreintes = PeutEtreSurTogezer.empreintesAEnvoyer(fichesPeutEtre())
        // No name fingerprint to send means no server call, and the section stays empty.
        if (empreintes.isEmpty()) return
        val regles = RessemblancesContacts.regles(empreintes) ?: return

        val indices = PeutEtreSurTogezer.section(fichesPeutEtre(), regles)
        val aIndices = indices.toSet()
        carnet = carnet.mapIndexed { i, d ->
            val regle = if (i in aIndices) Empreintes.empreinteNom(d.nom)?.let { regles[it] } else null
            if (d.ressemblance == regle) d else d.copy(ressemblance = regle)
        }
        // The indices refer to positions in carnet at the time fichesPeutEtre ran. carnet is only
        // mapped in between, never filtered, so the positions stay valid.
        idsPeutEtre = indices.map { carnet[it].id }
        reconcilier()
        recalculer()
        Log.d("Selecteur", "🟪 ${contexte.cle} : ${idsPeutEtre.size} fiche(s) peut-etre sur Togezer")
    }

    fun deplierPeutEtre() {
        peutEtreDeplie = true
        recalculer()
    }

    private fun raisonVerificationImpossible(codeErreur: Int?): String = ctx.getString(
        when (codeErreur) {
            401 -> R.string.selecteur_togezer_impossible_non_connecte
            429 -> R.string.selecteur_togezer_impossible_trop
            -1 -> R.string.selecteur_togezer_impossible_hors_ligne
            else -> R.string.selecteur_togezer_impossible_serveur
        }
    )

    // ──────────────────────────────────────────────────────────────────
    //  Prévenus et déjà-là
    // ──────────────────────────────────────────────────────────────────

    /**
     * Lit qui est déjà là : l'utilisateur courant, puis les membres de la bande
     * ou l'organisateur et les participants de l'événement. Une lecture en échec
     * est journalisée et laisse ce qui a déjà été lu.
     */
    private suspend fun calculerPresents() {
        val uids = linkedSetOf<String>()
        val coordonnees = linkedSetOf<String>()
        FirebaseAuth.getInstance().currentUser?.uid?.let { uids.add(it) }
        val db = FirebaseFirestore.getInstance()

        try {
            when (val c = contexte) {
                is ContexteInvitation.Bande -> {
                    val doc = db.collection("groups").document(c.id).get().await()
                    lireMembresUids(doc, uids)
                }
                is ContexteInvitation.Evenement -> if (!c.nouveau) {
                    val doc = db.collection("events").document(c.id).get().await()
                    lireOrganisateurEtParticipants(doc, uids, coordonnees)
                }
                ContexteInvitation.Parrainage -> Unit
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope stops this read. Otherwise the
            // generic catch below would swallow it.
            throw e
        } catch (e: Exception) {
            Log.e("Selecteur", "🟥 presents de ${contexte.cle} : ${e.message}")
        }

        // This runs even after a failed read. The sets then hold only what was read before the
        // failure, which is at least the current user's uid.
        uidsPresents = uids
        coordonneesPresentes = coordonnees
    }

    /** Organisateur et participants d'un événement. Un champ d'une autre forme
     *  donne une liste vide, jamais une erreur. */
    private fun lireOrganisateurEtParticipants(
        doc: DocumentSnapshot,
        uids: MutableSet<String>,
        coordonnees: MutableSet<String>
    ) {
        if (!doc.exists()) return
        doc.getString("organizerFirebaseUID")?.let { uids.add(it) }
        val participants = doc.get("participants") as? List<*> ?: emptyList<Any>()
        for (p in participants.filterIsInstance<Map<*, *>>()) {
            val uid = (p["firebaseUID"] as? String)?.takeIf { it.isNotBlank() }
            if (uid != null) uids.add(uid)
            val contact = p["contact"] as? String
            Empreintes.normaliserTelephone(contact)?.let { coordonnees.add(it) }
            Empreintes.normaliserEmail(contact)?.let { coordonnees.add(it) }
        }
    }

    /** Membres d'une bande. */
    private fun lireMembresUids(doc: DocumentSnapshot, uids: MutableSet<String>) {
        val membres = doc.get("memberUIDs") as? List<*> ?: emptyList<Any>()
        uids.addAll(membres.filterIsInstance<String>())
    }

    // ──────────────────────────────────────────────────────────────────
    //  Réconciliation fiche téléphone ↔ compte Togezer
    // ──────────────────────────────────────────────────────────────────

    private fun reconcilier() {
        // An extra (a fiche selected outside the carnet) that matches a carnet fiche by uid or by
        // a shared normalised coordinate is replaced by that fiche. The replacement keeps the same
        // position in the order. Unmatched extras are kept as they are.
        val extrasRestants = mutableListOf<Destinataire>()
        val ordre = ordreSelection.toMutableList()
        val aPrevenirMaj = aPrevenir.toMutableSet()

        for (extra in extras) {
            val coord = extra.coordonneesNormalisees
            val correspondant = carnet.firstOrNull { p ->
                (extra.uid != null && p.uid == extra.uid) ||
                    (coord.isNotEmpty() && p.coordonneesNormalisees.any { it in coord })
            }
            if (correspondant == null) {
                extrasRestants.add(extra)
                continue
            }

            val idx = ordre.indexOf(extra.id)
            if (idx >= 0) {
                selection.remove(extra.id)
                // The notify mark follows the extra to its carnet fiche, so dejaLa does not start
                // blocking it.
                if (extra.id in aPrevenirMaj) aPrevenirMaj.add(correspondant.id)
                if (correspondant.id !in selection) {
                    // The carnet fiche may not be matched yet; it keeps the uid the extra already
                    // carried.
                    val retenu = if (correspondant.uid == null && extra.uid != null)
                        correspondant.copy(uid = extra.uid) else correspondant
                    selection[correspondant.id] = retenu
                    ordre[idx] = correspondant.id
                } else {
                    // The carnet fiche is already selected, so the extra is dropped instead of
                    // adding a duplicate id to the order.
                    ordre.removeAt(idx)
                }
            }
        }
        extras = extrasRestants

        // Les UID arrivent au rapprochement : la fiche reçoit le sien.
        for (c in carnet) {
            val retenu = selection[c.id] ?: continue
            // Selected carnet fiches are refreshed with the latest carnet data (photo, macarons,
            // resemblance). A uid already known on the selected copy is kept if the carnet fiche
            // has none yet.
            selection[c.id] = if (c.uid == null && retenu.uid != null) c.copy(uid = retenu.uid) else c
        }

        ordreSelection = ordre
        aPrevenir = aPrevenirMaj
    }

    // ──────────────────────────────────────────────────────────────────
    //  Les trois sections
    // ──────────────────────────────────────────────────────────────────

    /**
     * Recalcule les sections et la saisie directe. Aucun effet réseau ici.
     */
    internal fun recalculer() {
        // Example: a search of " 06 12 " gives nb "06 12" and chiffres "0612".
        val nb = recherche.trim()
        val chiffres = nb.filter { it.isDigit() }
        // Extras come first, then carnet fiches. For a selected fiche, the selected copy is used
        // so that a carried-over uid counts as surTogezer.
        val degati = (extras + carnet.map { selection[it.id] ?: it })
            .filter { correspond(nb, chiffres, it) }

        // Section 1 : joignables = carnet sur Togezer + serveur (hors doublons).
        val idsUid = degati.mapNotNull { it.uid }.toMutableSet()
        val joignables = degati.filter { it.surTogezer }.toMutableList()
        for (res in resultatsServeur) {
            // A server result whose uid is already shown, from the carnet or an earlier result, is
            // skipped. Results without a uid are always added.
            if (res.uid != null && res.uid in idsUid) continue
            joignables.add(res)
            res.uid?.let { idsUid.add(it) }
        }
        sectionTogezer = joignables

        // Section 2 : « Peut-être sur Togezer » (fiches du carnet non inscrites).
        val peutEtre = idsPeutEtre.toSet()
        val byId = carnet.associateBy { it.id }
        val peutEtreAffichees = idsPeutEtre
            .mapNotNull { id -> byId[id]?.let { selection[id] ?: it } }
            .filter { !it.surTogezer && correspond(nb, chiffres, it) }
        peutEtreNombre = peutEtreAffichees.size
        sectionPeutEtre = PeutEtreSurTogezer.visibles(peutEtreAffichees, peutEtreDeplie)

        // Section 3 : reste à inviter (hors section 1 et 2).
        sectionAInviter = degati.filter { !it.surTogezer && it.id !in peutEtre }

        // Saisie directe : proposée si la coordonnée tapée n'est dans aucune section.
        val coordonneeSaisie = Empreintes.normaliserTelephone(nb) ?: Empreintes.normaliserEmail(nb)
        // Direct entry is only offered once no server search is running and the server returned
        // nothing. This avoids offering a raw coordinate that the server may match to an account.
        saisieDirecte = if (coordonneeSaisie != null && !rechercheEnCours && resultatsServeur.isEmpty()) {
            val connu = (joignables + peutEtreAffichees + sectionAInviter)
                .any { coordonneeSaisie in it.coordonneesNormalisees }
            // The flag is computed on the raw typed text. A value that normalises as a phone
            // number is treated as a phone; anything else is treated as an email.
            if (connu) null else SaisieDirecte(nb, Empreintes.normaliserTelephone(nb) != null)
        } else null
    }

    private fun correspond(nb: String, chiffres: String, d: Destinataire): Boolean {
        if (nb.isEmpty()) return true
        if (d.nom.contains(nb, ignoreCase = true)) return true
        if (d.emails.any { it.contains(nb, ignoreCase = true) }) return true
        // With fewer than 3 digits, a digit match would hit almost every phone number. So short
        // digit strings only match on name or email.
        if (chiffres.length < 3) return false
        return d.telephones.any { it.filter { c -> c.isDigit() }.contains(chiffres) }
    }

    fun modifierRecherche(valeur: String) {
        recherche = valeur
        // Any previous server search is cancelled before a new one starts, so an older response
        // cannot overwrite newer results.
        tacheRecherche?.cancel()
        erreurRecherche = null
        val nb = valeur.trim()
        // Below 3 trimmed characters the search stays local. Server results are emptied so stale
        // ones do not linger.
        if (nb.length < 3) {
            resultatsServeur = emptyList()
            rechercheEnCours = false
            recalculer()
            return
        }
        rechercheEnCours = true
        // Old results are cleared before the search starts. Together with rechercheEnCours this
        // hides direct entry until the search finishes.
        resultatsServeur = emptyList()
        recalculer()
        tacheRecherche = scope.launch {
            rechercheServeur(nb)
        }
    }

    /** Fiche purement tapée : la valeur saisie fait foi, jamais une normalisée. */
    fun ajouterSaisie(saisie: SaisieDirecte, nom: String) {
        val st = nom.trim()
        // The id comes from the raw value, so typing the same value twice produces the same id.
        // ajouterALaSelection then rejects the second one as a duplicate.
        val id = "saisie:${saisie.valeur}"
        val n = st.ifEmpty { saisie.valeur }
        val tels = if (saisie.estTelephone) listOf(saisie.valeur) else emptyList()
        val emails = if (saisie.estTelephone) emptyList() else listOf(saisie.valeur)
        val d = Destinataire(id, n, telephones = tels, emails = emails)
        // The search is cleared first. This drops the direct entry proposal and any server results
        // before the fiche joins the selection.
        modifierRecherche("")
        ajouterALaSelection(listOf(d))
    }

    // ──────────────────────────────────────────────────────────────────
    //  Sélection
    // ──────────────────────────────────────────────────────────────────

    fun basculer(d: Destinataire) {
        // A fiche that is already present cannot be toggled, in either direction.
        if (dejaLa(d)) return
        val ordre = ordreSelection.toMutableList()
        val dansCarnet = carnet.any { it.id == d.id }
        if (d.id in selection) {
            selection.remove(d.id)
            ordre.remove(d.id)
            if (!dansCarnet) extras.removeAll { it.id == d.id }
        } else {
            selection[d.id] = d
            ordre.add(d.id)
            if (!dansCarnet) {
                if (extras.none { it.id == d.id }) extras.add(d)
                else {
                    ordreSelection = ordre
                    memoriser()
                    recalculer()
                    return
                }
            }
        }
        ordreSelection = ordre
        memoriser()
        recalculer()
    }

    /**
     * Ajoute une sélection venue d'ailleurs. Déjà-là et doublon sont écartés ici,
     * pas à l'appelant. Renvoie le nombre de fiches ajoutées.
     */
    fun ajouterALaSelection(ds: List<Destinataire>): Int {
        val ordre = ordreSelection.toMutableList()
        var ajoutes = 0
        for (d in ds) {
            if (dejaLa(d) || d.id in selection) continue
            // A second fiche with a uid that is already selected is rejected even if its id
            // differs, so one account is never invited twice.
            if (d.uid != null && selection.values.any { it.uid == d.uid }) continue
            val dansCarnet = carnet.any { it.id == d.id }
            val dansExtras = extras.any { it.id == d.id }
            if (!dansCarnet && !dansExtras) extras.add(d)
            selection[d.id] = d
            ordre.add(d.id)
            ajoutes++
        }
        ordreSelection = ordre
        // Reconciliation runs right away, so an added fiche that matches the carnet is swapped for
        // its carnet fiche.
        reconcilier()
        memoriser()
        recalculer()
        return ajoutes
    }

    /** Ajoute une fiche venue d'ailleurs (un membre de bande). */
    fun ajouter(d: Destinataire): Int = ajouterALaSelection(listOf(d))

    /** Ajoute à la sélection les membres d'une bande, sans l'utilisateur [userId]. */
    suspend fun pousserBande(libelle: String, membres: List<String>, userId: String?): Int =
        ajouterALaSelection(BandesDestinataires.membres(BandesDestinataires.Bande("", libelle, "", membres), userId.orEmpty()))

    fun toutDeselectionner() {
        selection.clear()
        ordreSelection = emptyList()
        extras = mutableListOf()
        memoriser()
        recalculer()
    }

    /** Masque la fiche dans le sélecteur, sans supprimer le contact. */
    fun retirerDeLaListe(d: Destinataire) {
        // Only carnet fiches have a contactIdentifier; typed entries and server results are left
        // unchanged. Hiding is persisted, so charger filters the fiche out on the next read.
        val id = d.contactIdentifier ?: return
        ContactsMasques.masquer(ctx, listOf(id))
        carnet = carnet.filterNot { it.id == d.id }
        fiches = fiches.filterNot { it.id == id }
        if (selection.remove(d.id) != null) {
            ordreSelection = ordreSelection - d.id
            memoriser()
        }
        recalculer()
    }

    private fun memoriser() {
        SelectionsEnCours.parContexte[contexte.cle] = selectionCourante()
    }

    // ──────────────────────────────────────────────────────────────────
    //  Envoi
    // ──────────────────────────────────────────────────────────────────

    fun envoyer() {
        val choix = selectionCourante().filter { !dejaLa(it) }
        // This blocks a second send while one is in progress or results are shown. An empty
        // choice, for example when everyone is already present, sends nothing.
        if (phase != Phase.Choix || choix.isEmpty()) return
        scope.launch { envoyerMaintenant(choix) }
    }

    /**
     * Envoie les invitations une à une, la progression étant suivie dans `phase`.
     */
    private suspend fun envoyerMaintenant(choix: List<Destinataire>) {
        erreurEnvoi = null
        phase = Phase.Envoi(0, choix.size)

        // Événement : les destinataires sont d'abord ajoutés aux invités ; un
        // échec annule l'envoi.
        if (contexte is ContexteInvitation.Evenement) {
            // Everyone is added before any invitation goes out. On failure, nothing has been sent
            // and the selection is left untouched.
            if (!InvitesEvenement.ajouter(choix, contexte.id)) {
                erreurEnvoi = ctx.getString(R.string.selecteur_evenement_enregistrement_impossible)
                phase = Phase.Choix
                return
            }
        }

        val issus = mutableListOf<ResultatInvitation>()
        for ((i, d) in choix.withIndex()) {
            issus.add(InvitationsDestinataires.inviter(ctx, d, contexte))
            // Progress advances after each invitation, from Envoi(0, n) to Envoi(n, n).
            // Invitations are sent one after another, never in parallel.
            phase = Phase.Envoi(i + 1, choix.size)
        }
        resultats = issus
        (contexte as? ContexteInvitation.Bande)?.let { InvitationsBande.enregistrer(it.id, issus) }

        // Les échecs restent sélectionnés, les réussites sont retirées.
        val echecs = issus.filter { !it.reussie }.map { it.destinataire.id }.toSet()
        // Only failures stay marked for notification. Without this mark, the calculerPresents call
        // below could mark them present and dejaLa would prevent a retry.
        aPrevenir = echecs
        // selection is only read here, while the loop walks the immutable list in ordreSelection.
        for (id in ordreSelection) if (id !in echecs) selection.remove(id)
        ordreSelection = ordreSelection.filter { it in echecs }
        // Extras that were sent successfully are dropped as well, so they disappear from the lists
        // like carnet fiches do.
        extras = extras.filter { it.id in echecs }.toMutableList()
        memoriser()

        // Les présents ont pu changer avec cet envoi.
        calculerPresents()
        recalculer()
        phase = Phase.Resultats
        if (issus.any { it.reussie }) {
            OnboardingManager(ctx).complete("invite")
        }

        // Invitations parties par SMS faute de compte : proposer d'enregistrer
        // un numéro si la demande peut être réservée.
        val sansCompte = issus.filter { it.nonTrouveSms }.map { it.destinataire.nom }
        // The prompt is shown only if Demandes grants the reservation for this key, so it is not
        // repeated on every send.
        if (sansCompte.isNotEmpty() &&
            Demandes.reserverDemandeTelephone(ctx, Demandes.Cle.INVITATION_SMS)
        ) {
            demandeTelephonePour = if (sansCompte.size == 1) {
                // Example: "Marie Dupont" gives "Marie". With several names, the empty string
                // stands for a group.
                sansCompte.first().trim().substringBefore(' ')
            } else {
                ""
            }
        }
    }

    /** Retour sur la sélection pour renvoyer aux seuls échecs. */
    fun reessayerEchecs() {
        resultats = emptyList()
        phase = Phase.Choix
    }

    // ──────────────────────────────────────────────────────────────────
    //  Types annexes
    // ──────────────────────────────────────────────────────────────────

    data class SaisieDirecte(val valeur: String, val estTelephone: Boolean)
}
