package fr.fendaro.togezer.ui.components

/**
 * Largeurs minimales (ce qui est affichable sans coupure), unité DP.
 * On replie dans le menu les premiers éléments déplaçables jusqu'à ce
 * que tout tienne.
 */
object RegleDeBarre {
    private const val ECART = 6f       // dp entre éléments
    private const val MASCOTTE = 30f   // dp
    private const val CLOCHE = 36f     // dp
    private const val BOUTIQUE = 30f   // dp
    private const val AIDE = 36f       // dp
    private const val LANGUE = 36f     // dp
    private const val MENU = 30f       // dp — hamburger
    private const val AVATAR = 30f     // dp
    private const val ORCHESTRATEUR = 40f  // dp — dernier élément, jamais mis à l'échelle
    private const val LOGO_HAUTEUR = 36f   // dp
    /** Rapport largeur ÷ hauteur du logo : il occupe sa place sans s'étirer. */
    private const val LOGO_RAPPORT = 2560f / 1790f // largeur ÷ hauteur du PNG
    private const val MARGE_FIN = 16f     // marge après le dernier élément
    private val FIXES = listOf(
        // largeur du logo proportionnelle à sa hauteur rendue
        LOGO_HAUTEUR * LOGO_RAPPORT,
        CLOCHE,
        MASCOTTE,
        BOUTIQUE
    )

    const val LARGEUR_REFERENCE = 430f
    const val ECHELLE_PLANCHER = 0.8f  // échelle minimale de la barre

    /**
     * Width is a 35 dp base plus 7 dp per character, and zero or negative counts are treated as
     * one character; for example, 3 characters gives 56 dp.
     */
    private fun largeurPoints(caracteres: Int) = 35f + 7f * caracteres.coerceAtLeast(1)

    private fun largeurDe(e: ElementBarre, caracteresPoints: Int): Float = when (e) {
        ElementBarre.BOUTIQUE -> BOUTIQUE
        ElementBarre.AIDE -> AIDE
        ElementBarre.POINTS -> largeurPoints(caracteresPoints)
        ElementBarre.LANGUE -> LANGUE
    }

    fun largeurNecessaire(echelle: Float, replies: Set<ElementBarre>, caracteresPoints: Int): Float {
        val fixes = FIXES.map { it * echelle }
        // Enum declaration order is the folding order, so reordering ElementBarre changes which
        // buttons move to the menu first.
        val variables = ElementBarre.entries
            .filter { it !in replies }   // un élément replié vit dans le menu : plus de place prise
            .map { largeurDe(it, caracteresPoints) * echelle }
        // le hamburger suit l'échelle ; l'orchestrateur garde sa largeur fixe
        val fixesFin = buildList {
            if (replies.isNotEmpty()) add(MENU * echelle)  // hamburger avec les éléments repliés
            add(ORCHESTRATEUR)                           // l'orchestrateur ferme toujours la série
        }
        // les écarts entre éléments sont mis à l'échelle comme le reste de la barre
        val ecarts = (fixes.size + variables.size + fixesFin.size - 1).coerceAtLeast(0) * ECART * echelle
        // Only the end margin and the orchestrator stay unscaled.
        return fixes.sum() + variables.sum() + fixesFin.sum() + ecarts + MARGE_FIN
    }

    /** Calcule le plan : replier les éléments dans le hamburger jusqu'à ce que la barre tienne. */
    fun plan(largeurDp: Float, caracteresPoints: Int = 1): PlanDeBarre {
        // Scale is the width over the 430 dp reference, clamped to 0.8..1; for example, 344 dp or
        // less gives 0.8, and 430 dp or more gives 1.
        val echelleBase = (largeurDp / LARGEUR_REFERENCE).coerceIn(ECHELLE_PLANCHER, 1f)
        // à échelle de base, replier du premier au dernier jusqu'à ce que ça tienne
        val ordre = ElementBarre.entries
        // n goes up to ordre.size inclusive, so the first try folds nothing and the last folds
        // everything; the first n that fits wins, keeping the most buttons visible.
        for (n in 0..ordre.size) {
            val replies = ordre.take(n).toSet()
            if (largeurNecessaire(echelleBase, replies, caracteresPoints) <= largeurDp) {
                return PlanDeBarre(echelleBase, replies)
            }
        }
        // rien ne tient : tout est replié dans le menu
        return PlanDeBarre(echelleBase, ordre.toSet())
    }
}
