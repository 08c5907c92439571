package fr.fendaro.togezer.features.cdc

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.extra.jalon
import fr.fendaro.togezer.data.spots.RechercheAdresse
import fr.fendaro.togezer.features.freemium.UsageQuotaManager

/**
 * Publie le brouillon, aux coordonnées de son adresse (0.0 si elle est introuvable).
 * Un refus affiche le plafond du quota CDC.
 */
internal suspend fun createCdcFromDraft(
    draft: CDCDraft,
    context: Context,
    showComposition: MutableState<CDCSource?>,
    onEchec: () -> Unit
) {
    try {
        // The when has no else branch, so a new CDCVisibility value will not compile until it is
        // mapped to the string the service expects.
        val visibilityString = when (draft.visibility) {
            CDCVisibility.Public -> "everyone"
            CDCVisibility.Bandes -> "bandes"
            CDCVisibility.Private -> "private"
        }
        // Saved at the coordinates of the address the user typed, (0, 0) when it can't be found.
        val lieu = (RechercheAdresse.chercher(context, draft.address) as? RechercheAdresse.Issue.Trouve)?.suggestions?.firstOrNull()
        val created = CDCService.createCDC(
            draft.title,
            draft.description,
            draft.tags,
            draft.address,
            lieu?.latitude ?: 0.0,
            lieu?.longitude ?: 0.0,
            visibilityString,
            draft.photo
        )
        // Any false result shows the quota-ceiling message, whatever the actual cause of the
        // refusal.
        if (!created) {
            Toast.makeText(
                context,
                context.getString(
                    R.string.quota_cdc_atteint,
                    UsageQuotaManager.plafond(UsageQuotaManager.Quota.CDC_CREATE)
                ),
                Toast.LENGTH_LONG
            ).show()
        } else context.jalon { triggerFirstCDC() }
        // The composer closes after success and after a refusal.
        showComposition.value = null
    } catch (e: Exception) {
        Log.e("CDCComposition", "🟥 create: ${e.message}")
        // On an exception the composer stays open with the draft and its button on again, and the error is shown.
        onEchec()
        Toast.makeText(context, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show()
    }
}
