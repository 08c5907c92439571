/*
 * Shows the recipient selector in a dialog that spans the whole window and passes every argument
 * unchanged to SelecteurDestinataires. Closing the dialog and the selector's own dismissal both
 * call the same onDismiss.
 */
package fr.fendaro.togezer.features.invite

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Le sélecteur de destinataires dans une fenêtre pleine largeur, comme l'ouvre le parrainage :
 * une bande (« Inviter »), les invités d'un événement.
 */
@Composable
fun SelecteurDestinatairesDialogue(
    contexte: ContexteInvitation,
    titre: String,
    onDismiss: () -> Unit,
    sousTitre: String? = null,
    onTermine: (List<ResultatInvitation>) -> Unit = {},
) {
    // Turning off the platform default width lets the dialog fill the screen, and with
    // decorFitsSystemWindows off its content may extend behind the system bars.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(
        usePlatformDefaultWidth = false, decorFitsSystemWindows = false,
    )) {
        SelecteurDestinataires(contexte = contexte, titre = titre, onDismiss = onDismiss, sousTitre = sousTitre, onTermine = onTermine)
    }
}
