package fr.fendaro.togezer.ui.components

/**
 * De combien chaque flottant doit s'éloigner du bord.
 *
 * Fonction pure.
 */
object Empilement {

    /** L'espace mis entre deux flottants empilés. */
    const val ESPACEMENT = 8f

    /**
     * @param occupants ce qui est déjà posé, tous coins confondus.
     * @param rang la priorité du flottant qui demande : seuls les occupants
     *   du même coin de rang inférieur le repoussent.
     * @param debut le décalage minimal.
     */
    fun decalage(
        occupants: Collection<Occupant>,
        coin: Coin,
        rang: Int,
        debut: Float,
    ): Float {
        // Only same-corner occupants of strictly lower rang push; equal ranks ignore each other.
        // E.g. fins 40 and 60, debut 0: result 68.
        val plusBas = occupants
            .filter { it.coin == coin && it.rang < rang }
            .maxOfOrNull { it.fin + ESPACEMENT }
        // With no pusher the result is debut, never below it.
        return maxOf(debut, plusBas ?: 0f)
    }
}
