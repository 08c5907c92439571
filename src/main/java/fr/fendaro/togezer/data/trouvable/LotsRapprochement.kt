/*
 * Batch matching results with success and failure counts, complete only when no batch failed.
 */
package fr.fendaro.togezer.data.trouvable

data class LotsRapprochement(
    val correspondances: Map<String, Correspondance>,
    val lotsReussis: Int,
    val lotsEchoues: Int,
    val refus: RefusTrouvable?,
) {
    val complet: Boolean get() = lotsEchoues == 0
}
