/*
 * Runs the guided tours and bilingual help text for the app's screens, and keeps all of that state
 * in one shared singleton. Each value sits in Compose snapshot state, so composables that read it
 * recompose when it changes. Screens record their elements' rectangles in anchors under catalog
 * keys, and they must do so before startTour is called. startTour keeps only the keys of a
 * TourScreen that have catalog text and, except for the final info_tour step, a recorded anchor.
 * next, previous and stopTour then move through that list, while currentKey and derniereEtape are
 * derived from the keys and the index.
 */
package fr.fendaro.togezer.ui.tooltip

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** État global de l'aide : visite guidée des écrans et infobulles bilingues FR/EN. */
object TooltipState {
    // État en Compose (mutableStateOf ⇒ Compose redessine tout seul quand il change).
    private val isENState = mutableStateOf(false)
    /**
     * Set to true only by startTour once it has a non-empty key list, and set back to false by
     * stopTour.
     */
    private val tourActiveState = mutableStateOf(false)
    /**
     * Holds the ordered steps of the running tour. It is a filtered subset of the screen's keys
     * and keeps their original order.
     */
    private val tourKeysState = mutableStateOf<List<String>>(emptyList())
    /**
     * Position in tourKeys. startTour, next and previous keep it within 0..size-1. When the list
     * is empty, currentKey still returns null because it uses getOrNull.
     */
    private val tourIndexState = mutableStateOf(0)
    /**
     * stopTour does not reset this, so it keeps the last tour's title until the next startTour
     * replaces it.
     */
    private val tourTitleState = mutableStateOf("")

    // Rectangles des éléments relevés à l'écran, par leur clé (clé du catalogue).
    val anchors: SnapshotStateMap<String, AnchorRect> = mutableStateMapOf()

    // Callback injecté pour ouvrir l'aide.
    var ouvrirAide: (() -> Unit)? = null

    /**
     * Each public property below only forwards to its backing state object. Because of that, a
     * read inside composition subscribes to changes and a write triggers recomposition.
     */
    var isEN: Boolean
        get() = isENState.value
        set(value) { isENState.value = value }

    var tourActive: Boolean
        get() = tourActiveState.value
        set(value) { tourActiveState.value = value }

    var tourKeys: List<String>
        get() = tourKeysState.value
        set(value) { tourKeysState.value = value }

    var tourIndex: Int
        get() = tourIndexState.value
        set(value) { tourIndexState.value = value }

    var tourTitle: String
        get() = tourTitleState.value
        set(value) { tourTitleState.value = value }

    /** Clé de l'élément mis en valeur à l'étape en cours. */
    val currentKey: String? get() = tourKeys.getOrNull(tourIndex)

    /** Lance la visite de [screen], limitée aux éléments du catalogue présents à l'écran. */
    fun startTour(screen: TourScreen) {
        // Keeps a key only if the catalog has text for it and it is either the final step or has a
        // recorded anchor. For example, SPOTS with anchors only for search_destination and center
        // gives [search_destination, center, info_tour], and menu_actions is dropped.
        val keys = screen.keys.filter { key ->
            catalog.containsKey(key) && (key == TourScreen.DERNIERE_ETAPE || anchors.containsKey(key))
        }
        // With nothing left to show, this returns before touching any state. An already running
        // tour keeps its keys, index and title.
        if (keys.isEmpty()) return
        // Replaces any tour in progress, so calling startTour again restarts from the first step.
        tourKeys = keys
        tourIndex = 0
        // The title is picked in the language active at start time. Changing isEN during the tour
        // does not update it.
        tourTitle = screen.title(isEN)
        // Set last, after keys, index and title. By the time observers see the tour as active,
        // currentKey already points at the first step.
        tourActive = true
    }

    /**
     * Moves forward one step, or ends the tour once the last step has been passed.
     */
    fun next() {
        // With 3 keys, the index goes 0→1→2, and a further call at index 2 (size-1) runs stopTour.
        // With an empty list, size-1 is -1, so the call also runs stopTour.
        if (tourIndex < tourKeys.size - 1) tourIndex++ else stopTour()
    }

    /**
     * Moves back one step, staying at the first step rather than wrapping or stopping.
     */
    fun previous() {
        // At index 0 this does nothing.
        if (tourIndex > 0) tourIndex--
    }

    /**
     * Ends the tour. anchors and tourTitle are left as they are, so recorded rectangles are still
     * available to a later startTour.
     */
    fun stopTour() {
        tourActive = false
        // Clearing the keys makes currentKey null, so derniereEtape becomes false as well.
        tourKeys = emptyList()
        // Resets the index so the next tour that fills tourKeys starts at its first step.
        tourIndex = 0
    }

    /** True quand l'étape en cours est l'étape finale (info_tour). */
    val derniereEtape: Boolean get() = currentKey == TourScreen.DERNIERE_ETAPE

    // Catalogue (clé d'ancre → texte FR, EN).
    val catalog: Map<String, TooltipInfo> = mapOf(
        "logo" to TooltipInfo(
            "Le logo Togezer — appuie dessus pour revenir à l'accueil.",
            "The Togezer logo — tap it to go back home."
        ),
        "inbox" to TooltipInfo(
            "Ta boîte de réception : invitations, réactions, contributions.",
            "Your inbox: invitations, reactions, contributions."
        ),
        "language" to TooltipInfo(
            "Bascule entre français et anglais.",
            "Switch between French and English."
        ),
        "orchestrator_toggle_inactive" to TooltipInfo(
            "L'orchestrateur, c'est l'écran d'un événement pendant qu'il vit : avant pour préparer, pendant pour le direct, après pour les souvenirs et les comptes.",
            "The orchestrator is an event's screen while it's happening: before to prepare, during for the live moments, after for the memories and the money."
        ),
        "tgz_assistant" to TooltipInfo(
            "TGZ, c'est ton majordome : il connaît tes plans et tes potes, te propose des idées au bon moment, et construit un plan à partir d'une phrase.",
            "TGZ is your butler: it knows your plans and your friends, suggests ideas at the right moment, and builds a plan from a single sentence."
        ),
        "points" to TooltipInfo(
            "Tes points : gagnés en organisant, dépensés dans la boutique.",
            "Your points: earned by organising, spent in the shop."
        ),
        "profile" to TooltipInfo(
            "Ton profil et tes réglages.",
            "Your profile and settings."
        ),
        "tab_potes" to TooltipInfo(
            "Mes potes — tes contacts, tes bandes et le fil social.",
            "My crew — your contacts, your bands and the social feed."
        ),
        "tab_spots" to TooltipInfo(
            "Mes spots — la carte de tes lieux et coups de cœur.",
            "My spots — the map of your places and favourites."
        ),
        "tab_plans" to TooltipInfo(
            "Mes plans — tout ce que tu organises, du brouillon au souvenir.",
            "My plans — everything you organise, from draft to memory."
        ),
        "fab_magic" to TooltipInfo(
            "La baguette : décris ton plan, l'IA le construit.",
            "The wand: describe your plan, AI builds it."
        ),
        "fab_voice" to TooltipInfo(
            "Le micro : dicte ton plan, il se remplit tout seul.",
            "The mic: dictate your plan, it fills itself in."
        ),
        "fab_pulse" to TooltipInfo(
            "Un pulse dit à tes potes où tu es et ce que tu fais, là, maintenant — pour qu'ils puissent te rejoindre. Tu choisis qui le voit, et il s'efface tout seul.",
            "A pulse tells your friends where you are and what you're up to, right now — so they can join you. You choose who sees it, and it disappears on its own."
        ),
        "fab_chat" to TooltipInfo(
            "TchatGZ réunit toutes tes conversations — avec un pote, une bande ou autour d'un événement — dans un seul fil, que tu filtres comme tu veux.",
            "TchatGZ brings all your conversations together — with a friend, a crew or around an event — in a single feed you can filter any way you like."
        ),
        "potes_section_news" to TooltipInfo(
            "Les actus de ta bande : ce que tout le monde a fait récemment.",
            "Your crew's news: what everyone has been up to."
        ),
        "potes_section_contacts" to TooltipInfo(
            "Tes contacts Togezer et ceux de ton carnet.",
            "Your Togezer contacts and those from your address book."
        ),
        "potes_section_groupes" to TooltipInfo(
            "Tes bandes : les groupes avec qui tu organises.",
            "Your crews: the groups you organise with."
        ),
        "potes_section_cdc" to TooltipInfo(
            "Un coup de cœur, c'est un lieu, un resto ou une expérience que tu recommandes à tes potes, avec une photo et ce qui t'a plu.",
            "A favorite is a place, a restaurant or an experience you recommend to your friends, with a photo and what you loved about it."
        ),
        "potes_section_pulses" to TooltipInfo(
            "Un pulse dit à tes potes où tu es et ce que tu fais, là, maintenant — pour qu'ils puissent te rejoindre. Tu choisis qui le voit, et il s'efface tout seul.",
            "A pulse tells your friends where you are and what you're up to, right now — so they can join you. You choose who sees it, and it disappears on its own."
        ),
        "potes_section_socialdna" to TooltipInfo(
            "L'ADN social, c'est ce que tes sorties disent de tes amitiés : avec qui tu sors le plus, pour faire quoi, et qui inviter au prochain plan.",
            "Your Social DNA is what your outings say about your friendships: who you go out with most, to do what, and who to invite next time."
        ),
        "potes_section_fil" to TooltipInfo(
            "Le fil : pulses et coups de cœur de tes potes.",
            "The feed: pulses and favourites from your crew."
        ),
        "search_destination" to TooltipInfo(
            "Cherche un lieu, une ville, une adresse.",
            "Search for a place, a city, an address."
        ),
        "interests" to TooltipInfo(
            "Filtre la carte selon ce qui t'intéresse.",
            "Filter the map by what interests you."
        ),
        "center" to TooltipInfo(
            "Recentre la carte sur ta position.",
            "Recentre the map on your position."
        ),
        "menu_actions" to TooltipInfo(
            "Les actions sur la carte : ajouter un lieu, un coup de cœur.",
            "Map actions: add a place, a favourite."
        ),
        "plans_action_agenda" to TooltipInfo(
            "L'agenda : tes plans par ordre chronologique.",
            "The agenda: your plans in chronological order."
        ),
        "plans_action_nouveau" to TooltipInfo(
            "Créer : tous les types de plans, du plus simple au plus élaboré.",
            "Create: every kind of plan, from simple to elaborate."
        ),
        "plans_action_encours" to TooltipInfo(
            "Pot commun : tes colocations et tes cagnottes.",
            "Shared pot: your flatshares and group pots."
        ),
        "plans_action_rappel" to TooltipInfo(
            "Les rappels : ce qui approche et ce qui attend une réponse.",
            "Reminders: what's coming up and what needs an answer."
        ),
        "join_community" to TooltipInfo(
            "Rejoins le BDE, le club ou l'association qui t'a donné un code — tu retrouveras leurs événements et leurs membres.",
            "Join the student union, club or association that gave you a code — you'll find their events and members."
        ),
        "info_tour" to TooltipInfo(
            "Ce bouton ⓘ refait la visite de l'écran où tu es. Une autre question ? Le chat d'aide connaît l'app et te répond tout de suite.",
            "This ⓘ button replays the tour of the screen you're on. Another question? The help chat knows the app and answers right away."
        )
    )
}
