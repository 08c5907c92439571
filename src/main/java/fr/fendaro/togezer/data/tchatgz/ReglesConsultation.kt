package fr.fendaro.togezer.data.tchatgz

import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import java.util.Date

/** Règles pures des accusés de lecture par conversation. */
object ReglesConsultation {
    /** Le message le plus récent de la conversation [cle], telle que [moi] la voit. */
    fun dernierMessage(messages: List<TchatGZMessage>, cle: String, moi: String?): TchatGZMessage? =
        messages.filter { DestinationsTransfert.conversationVuePar(it, moi).uniqueKey == cle }
            .maxByOrNull { it.sentAt }

    /** Écrire seulement s'il y a un message plus récent que la consultation connue. */
    fun doitEcrire(dernier: TchatGZMessage?, connue: Date?): Boolean =
        dernier != null && (connue == null || dernier.sentAt.after(connue))

    /** Maintenant, ou la date du dernier message s'il est daté plus tard (horloge en retard). */
    fun dateDeConsultation(maintenant: Date, dernier: TchatGZMessage?): Date =
        dernier?.sentAt?.takeIf { it.after(maintenant) } ?: maintenant
}
