package fr.fendaro.togezer.ui.libelles

import kotlin.math.max
import kotlin.math.min

/**
 * L'algorithme du menu des onglets.
 *
 * Pur, sans Compose, sans largeur d'écran codée en dur : tout se
 * dimensionne depuis la largeur disponible et ce qu'elle contient.
 */
object Repartition {

    /** Le plancher d'échelle de police par défaut du libellé. */
    const val ECHELLE_MIN = 0.75f

    /**
     * Le plancher ramené à l'échelle système : [ECHELLE_MIN] divisé par
     * l'échelle (bornée à 0.01 au minimum), sans jamais dépasser 1.
     */
    fun plancherPour(echelleSysteme: Float): Float =
        min(1f, ECHELLE_MIN / max(echelleSysteme, 0.01f))

    /**
     * Répartit [total] entre les onglets d'un menu, chacun identifié par sa
     * largeur de libellé plein ([libelles], en px à la taille de base).
     *
     * @param espacement l'écart fixe entre onglets.
     * @param emoji largeur de l'emoji et de la marge qu'il impose (px).
     * @param marges
     *   le rembourrage interne de l'onglet : ces px sont consommés avant que
     *   le libellé n'apparaisse.
     * @param plancher
     *   l'échelle minimale du libellé ([Repartition.plancherPour]).
     *
     * @return une largeur et un affichage par onglet, dans l'ordre d'entrée.
     */
    fun plan(
        total: Float,
        espacement: Float,
        libelles: List<Float>,
        emoji: Float,
        marges: Float,
        plancher: Float = ECHELLE_MIN,
    ): List<PlanOnglet> {
        // An empty list returns early, so the spacing is never computed with size - 1 = -1.
        if (libelles.isEmpty()) return emptyList()

        // The spacing applies only between tabs. For example, 300 total, 8 spacing and 4 tabs
        // leaves 276, and this value never goes below 0.
        val utile = max(0f, total - espacement * (libelles.size - 1))

        // 1) Retirer l'emoji des onglets, des libellés les plus courts aux plus
        //    longs, tant que les besoins dépassent la place utile.
        val plein = BooleanArray(libelles.size) { true }
        // Shortest labels lose their emoji first. The sum is checked before each removal, so the
        // emoji stays on every tab when everything already fits.
        for (i in libelles.indices.sortedBy { libelles[it] }) {
            if (planBesoins(libelles, plein, emoji, marges).sum() <= utile) break
            plein[i] = false
        }
        val besoins = planBesoins(libelles,plein, emoji, marges)

        val largeurs =
            when {
                // A zero total need would make the proportional division below undefined.
                besoins.sum() <= 0f ->
                    libelles.map { 0f } // rien à montrer et rien à attribuer
                besoins.sum() <= utile -> {
                    // Tout tient plein : on distribue le surplus au prorata du besoin,
                    // pour que les onglets gardent leurs proportions.
                    val surplus = utile - besoins.sum()
                    // The surplus is shared in proportion to each need, so the ratios hold. For
                    // example, needs of 40 and 60 with 150 usable give 60 and 90.
                    besoins.map { it + surplus * it / besoins.sum() }
                }
                else -> {
                    // Même plancher : le besoin minimal de chaque onglet.
                    val plancher = libelles.map { besoinMinimal(it, marges, plancher) }
                    // Same guard against dividing by a zero total.
                    if (plancher.sum() <= 0f) {
                        libelles.map { 0f }
                    } else if (plancher.sum() >= utile) {
                        // Even at minimum size the tabs overflow, so the minimums are scaled down
                        // together. For example, minimums of 60 and 90 with 120 usable give 48 and
                        // 72, and the labels may not fit.
                        plancher.map { it * utile / plancher.sum() }
                    } else {
                        // Au-delà du plancher, redistribuer au prorata de ce qui manque
                        // à chaque onglet pour atteindre son besoin.
                        val extra = utile - plancher.sum()
                        // The gap between full need and minimum for each tab. The remaining room
                        // is shared by this gap, so a tab already close to its need receives
                        // little.
                        val delta = libelles.indices.map { besoins[it] - plancher[it] }
                        val sommeDelta = delta.sum()
                        // Defensive branch for a zero total gap. It keeps the minimums and avoids
                        // dividing by zero.
                        if (sommeDelta <= 0f) plancher
                        else libelles.indices.map { plancher[it] + delta[it] * extra / sommeDelta }
                    }
                }
            }

        return libelles.indices.map { i ->
            PlanOnglet(
                largeur = largeurs[i],
                affichage = affichage(largeurs[i], libelles[i], emoji, marges, plancher),
            )
        }
    }

    /** Le besoin de chaque onglet ; l'emoji ne compte que s'il est montré. */
    private fun planBesoins(
        libelles: List<Float>,
        plein: BooleanArray,
        emoji: Float,
        marges: Float,
    ): List<Float> =
        libelles.indices.map { besoin(libelles[it], if (plein[it]) emoji else 0f, marges) }

    /**
     * L'affichage d'un onglet pour une [largeur] donnée et le [libelle] qu'il
     * porte.
     *
     * La réduction ne descend pas sous [plancher] et ne dépasse pas 1.
     */
    fun affichage(
        largeur: Float,
        libelle: Float,
        emoji: Float,
        marges: Float,
        plancher: Float = ECHELLE_MIN,
    ): AffichageLibelle {
        // Padding is taken off first. A negative result forces a reduction down to the floor.
        val utile = largeur - marges
        return when {
            utile >= libelle + emoji -> AffichageLibelle.EmojiEtLibelle
            utile >= libelle -> AffichageLibelle.LibelleSeul
            // On ne réduit que si le libellé a une largeur.
            libelle <= 0f -> AffichageLibelle.LibelleSeul
            else -> AffichageLibelle.LibelleReduit(max(plancher, min(1f, utile / libelle)))
        }
    }

    /** Vrai si le rendu de l'onglet tient dans sa part, à 0.001 px près. */
    fun tientDansSaPart(
        largeur: Float,
        libelle: Float,
        emoji: Float,
        marges: Float,
        plancher: Float = ECHELLE_MIN,
    ): Boolean {
        val affichage = affichage(largeur, libelle, emoji, marges, plancher)
        val rendu = libelle * affichage.echelle + if (affichage.montreLEmoji) emoji else 0f
        // The 0.001 px tolerance absorbs float rounding in the proportional shares.
        return rendu <= largeur - marges + 0.001f
    }

    /**
     * L'estimation de largeur d'un libellé (px à la taille de base). Le facteur
     * 0.62 est une largeur moyenne par glyphe.
     */
    fun largeurTexte(texte: String, taille: Float): Float = texte.length * taille * 0.62f

    /** Marges, libellé et emoji compris. */
    fun besoin(libelle: Float, emoji: Float, marges: Float): Float = marges + libelle + emoji

    /** À la taille minimale ([plancher]), sans emoji. */
    fun besoinMinimal(libelle: Float, marges: Float, plancher: Float): Float =
        marges + libelle * plancher
}
