package fr.fendaro.togezer.features.invite

import java.util.concurrent.ConcurrentHashMap

/**
 * Concurrent map so selections can be read and written from several threads.
 */
object SelectionsEnCours {
    /** Sélection en cours, par contexte. */
    val parContexte = ConcurrentHashMap<String, List<Destinataire>>()
}
