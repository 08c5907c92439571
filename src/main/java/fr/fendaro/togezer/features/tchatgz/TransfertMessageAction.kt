package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.data.tchatgz.TchatGZStore
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

/**
 * Exécute le transfert et produit le feedback utilisateur. Un bilan qui pointe
 * des refus signale un transfert PARTIEL : le message de réussite est alors
 * complété par le nombre de refus.
 */
suspend fun transfertMessageAction(
    message: TchatGZMessage,
    vers: List<MessageContext>,
    citerLeCanal: Boolean,
    onFait: (String) -> Unit,
    echec: String,
    faitPlusieurs: String,
    faitUn: String,
    refusPartiel: String,
    onDismiss: () -> Unit,
    avecAuteur: MutableState<Boolean>,
    enCours: MutableState<Boolean>,
) {
    val transfert = TchatGZStore.transferer(
        message.id, vers, avecAuteur.value, citerLeCanal)
    // Cleared before any outcome so the spinner stops on failure as well as success.
    enCours.value = false
    // A null result means the whole transfer failed: the failure text is shown and the sheet stays
    // open.
    if (transfert == null) {
        onFait(echec)
        return
    }
    // Exactly one send, or zero, uses the singular text; for example envoyes = 3 gives
    // faitPlusieurs formatted with 3.
    var msg = if (transfert.envoyes > 1)
        faitPlusieurs.format(transfert.envoyes)
    else faitUn
    if (transfert.refuses > 0)
        // With refuses = 2, the refusal count is appended after a space to mark the transfer as
        // partial.
        msg += " " + refusPartiel.format(transfert.refuses)
    onFait(msg)
    onDismiss()
}
