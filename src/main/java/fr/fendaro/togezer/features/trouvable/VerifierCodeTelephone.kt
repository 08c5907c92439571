/*
 * Checks the entered code through Trouvable. On success it forwards the new state, forgets the
 * stored macarons for the signed-in user, shows a confirmation and closes. On failure it stores a
 * refusal message in erreur, built with the extra true flag.
 */
package fr.fendaro.togezer.features.trouvable

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.EtatTrouvable
import fr.fendaro.togezer.data.trouvable.MacaronsRepository
import fr.fendaro.togezer.data.trouvable.Trouvable

internal suspend fun verifierCodeTelephone(
    code: MutableState<String>,
    onEtat: (EtatTrouvable) -> Unit,
    ctx: android.content.Context,
    onFerme: () -> Unit,
    erreur: MutableState<String?>,
    enCours: MutableState<Boolean>,
) {
    Trouvable.verifierCode(code.value)
        .onSuccess { mis ->
            onEtat(mis)
            // Code vérifié : on oublie les macarons mémorisés pour cet utilisateur.
            FirebaseAuth.getInstance().currentUser?.uid?.let { MacaronsRepository.oublier(it) }
            Toast.makeText(ctx, ctx.getString(R.string.tel_verifie_ok), Toast.LENGTH_SHORT).show()
            onFerme()
        }
        .onFailure { erreur.value = messageRefusTrouvable(ctx, it, true) }
    // Cleared after either outcome, so the busy state ends whether the code was accepted or
    // refused.
    enCours.value = false
}
