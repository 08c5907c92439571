package fr.fendaro.togezer.ui.tooltip

/** Les écrans de Togezer qui ont une visite guidée. */
enum class TourScreen(val titleFR: String, val titleEN: String) {
    /** Visite d'accueil : barre du haut, onglets, boutons flottants, puis l'étape finale. */
    WELCOME("Bienvenue", "Welcome"),
    /**
     * Each entry's keys list comes from the when in keys; a new entry must be added there too, or
     * the when no longer compiles.
     */
    POTES("Mes potes", "My crew"),
    SPOTS("Mes spots", "My spots"),
    PLANS("Mes plans", "My plans");

    /**
     * Only the language flag passed in decides the title; TooltipState passes isEN at startTour.
     */
    fun title(isEN: Boolean) = if (isEN) titleEN else titleFR

    /**
     * Recomputed on each read; the order here is the order of the tour steps. Every list ends with
     * DERNIERE_ETAPE, which startTour keeps without an anchor, so any tour that has at least one
     * key ends on it.
     */
    val keys: List<String>
        get() = when (this) {
            // L'écran d'accueil : la barre du haut, puis les 3 onglets, les 4 boutons
            // flottants, et l'étape finale.
            WELCOME -> topBar + listOf("tab_potes", "tab_spots", "tab_plans") + fabs + listOf(DERNIERE_ETAPE)
            // Catalog keys such as "interests" and "join_community" appear in no list, so no tour
            // shows them.
            POTES -> listOf("potes_section_news", "potes_section_contacts", "potes_section_groupes",
                "potes_section_cdc", "potes_section_pulses", "potes_section_socialdna",
                "potes_section_fil", DERNIERE_ETAPE)
            // "interests" is in the catalog but is not a SPOTS step.
            SPOTS -> listOf("search_destination", "center", "menu_actions", DERNIERE_ETAPE)
            PLANS -> listOf("plans_action_agenda", "plans_action_nouveau",
                "plans_action_encours", "plans_action_rappel", DERNIERE_ETAPE)
        }

    /** Boutons de la barre du haut. */
    private val topBar get() = listOf("logo", "inbox", "language", "orchestrator_toggle_inactive",
        "tgz_assistant", "points", "profile")

    /** Les 4 boutons flottants. */
    private val fabs get() = listOf("fab_magic", "fab_voice", "fab_pulse", "fab_chat")

    /**
     * Shared with TooltipState, which exempts this key from the anchor check and uses it for
     * derniereEtape.
     */
    companion object {
        /** Étape finale de toute visite. */
        const val DERNIERE_ETAPE = "info_tour"
    }
}
