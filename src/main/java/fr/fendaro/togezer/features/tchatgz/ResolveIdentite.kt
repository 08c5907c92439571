/*
 * Sets the identity state. With no recipient it uses the banner fallback; otherwise it uses what
 * identiteDe returns for the recipient, given the same fallback.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.model.tchatgz.MessageContext

internal suspend fun resolveIdentite(
  destinataire: MessageContext?,
  repliBandeau: IdentiteConversation,
  identite: MutableState<IdentiteConversation>,
) {
  // Aucun destinataire : l'identité du bandeau tient.
  val conversation = when (destinataire) {
    null -> repliBandeau
    else -> identiteDe(destinataire, repliBandeau)
  }
  identite.value = conversation
}
