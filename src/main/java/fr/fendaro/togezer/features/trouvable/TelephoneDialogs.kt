package fr.fendaro.togezer.features.trouvable

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import fr.fendaro.togezer.data.trouvable.Demandes
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark

/**
 * Demande du numéro de téléphone, avec [invite] pour raison. « Plus tard » écarte la demande
 * [cle] pour un temps (Demandes.ecarter) ; les deux choix ferment la fenêtre par [onFermer].
 */
@Composable
fun DemandeTelephoneDialog(invite: String, cle: Demandes.Cle, onFermer: () -> Unit) {
    val ctx = LocalContext.current
    val plusTard = { Demandes.ecarter(ctx, cle); onFermer() }
    AlertDialog(
        onDismissRequest = plusTard,
        containerColor = SurfaceDark,
        title = `ComposableSingletons$TelephoneDialogsKt`.`lambda$-884510641`,
        text = { Text(invite, color = OnSurfaceMuted) },
        dismissButton = { TextButton(onClick = plusTard, content = `ComposableSingletons$TelephoneDialogsKt`.`lambda$-1249227596`) },
        confirmButton = { TextButton(onClick = onFermer, content = `ComposableSingletons$TelephoneDialogsKt`.`lambda$-708798090`) },
    )
}
