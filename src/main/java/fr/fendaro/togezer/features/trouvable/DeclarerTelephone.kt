/*
 * Sends the entered number to Trouvable and hands the returned state to onEtat. A verified number
 * then closes the flow, and an unverified one moves it to the verification offer. A refusal is
 * turned into a message in erreur.
 */
package fr.fendaro.togezer.features.trouvable

import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.EtatTrouvable
import fr.fendaro.togezer.data.trouvable.Trouvable

internal suspend fun declarerTelephone(
    numero: MutableState<String>,
    onEtat: (EtatTrouvable) -> Unit,
    ctx: android.content.Context,
    onFerme: () -> Unit,
    etape: MutableState<Etape>,
    erreur: MutableState<String?>,
    enCours: MutableState<Boolean>,
) {
    Trouvable.declarerTelephone(numero.value)
        .onSuccess { mis ->
            onEtat(mis)
            Toast.makeText(ctx, ctx.getString(R.string.tel_enregistre), Toast.LENGTH_SHORT).show()
            // An already verified number needs no code, so the flow closes; otherwise the next
            // step is PROPOSER_VERIFICATION.
            if (mis.phoneVerified) onFerme() else etape.value = Etape.PROPOSER_VERIFICATION
        }
        .onFailure { erreur.value = messageRefusTrouvable(ctx, it) }
    // Runs after either outcome, so the busy flag is cleared whether the call succeeded or failed.
    enCours.value = false
}
