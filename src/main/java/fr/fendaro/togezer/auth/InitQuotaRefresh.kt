/*
 * Suspend wrapper whose run() asks UsageQuotaManager to refresh the freemium quota.
 */
package fr.fendaro.togezer.auth

import fr.fendaro.togezer.features.freemium.UsageQuotaManager

internal class InitQuotaRefresh {
    /** Rafraîchit le quota freemium. */
    suspend fun run() {
        UsageQuotaManager.rafraichir()
    }
}
