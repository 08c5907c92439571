/*
 * Reads the forwarded-message marker from a map. A null map means the message was not forwarded,
 * and a missing or non-boolean flag reads as false.
 */
package fr.fendaro.togezer.model.tchatgz

/**
 * Marque d'un message transféré : cite-t-il son auteur d'origine, son canal source.
 * Écrite par le serveur avec les drapeaux reçus au transfert (`avecAuteur`, `avecCanal`).
 */
data class MessageTransfere(val citeSonAuteur: Boolean, val citeSonCanal: Boolean) {
    companion object {
        fun fromMap(m: Map<String, Any?>?): MessageTransfere? {
            if (m == null) return null
            return MessageTransfere(m["avecAuteur"] as? Boolean ?: false, m["avecCanal"] as? Boolean ?: false)
        }
    }
}
