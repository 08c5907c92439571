/*
 * Drives the email action in one of two ways. When motDePasse is set and no link has been sent
 * yet, it asks Trouvable to send a confirmation link and shows a message naming the current email.
 * Otherwise it reloads and syncs the email status, applies the new state through appliquer, and
 * warns if the email is still unverified. A failure in either branch becomes the text in
 * messageEmail.
 */
package fr.fendaro.togezer.features.trouvable

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.Trouvable

internal suspend fun envoyerEmailTrouvable(
    motDePasse: Boolean,
    lienEnvoye: MutableState<Boolean>,
    ctx: android.content.Context,
    etatCourant: fr.fendaro.togezer.data.trouvable.EtatTrouvable,
    messageEmail: MutableState<String?>,
    onTelephoneDeclare: (String) -> Unit,
    etat: MutableState<fr.fendaro.togezer.data.trouvable.EtatTrouvable?>,
    indisponible: MutableState<Boolean>,
    enCoursEmail: MutableState<Boolean>,
) {
    // Once lienEnvoye is true, later taps check the verification instead of sending the link
    // again.
    if (motDePasse && !lienEnvoye.value) {
        Trouvable.envoyerLienConfirmation()
            .onSuccess {
                lienEnvoye.value = true
                messageEmail.value =
                    ctx.getString(
                        R.string.trouvable_email_lien_envoye,
                        etatCourant.email,
                    )
            }
            .onFailure { messageEmail.value = messageRefusTrouvable(ctx, it) }
    } else {
        Trouvable.rechargerPuisSynchroniserEmail()
            .onSuccess { mis ->
                appliquer(onTelephoneDeclare, etat, indisponible, mis)
                if (!mis.emailVerified) {
                    messageEmail.value =
                        ctx.getString(R.string.trouvable_email_pas_encore)
                }
            }
            .onFailure { messageEmail.value = messageRefusTrouvable(ctx, it) }
    }
    // Reset after whichever branch ran and whatever its result.
    enCoursEmail.value = false
}
