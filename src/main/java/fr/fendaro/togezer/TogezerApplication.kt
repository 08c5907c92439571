/*
 * Sets up app-wide services at process start: the base context is wrapped with the saved language,
 * then onCreate configures debug, quotas, the API error context and authentication, loading the
 * quota config in the background.
 */
package fr.fendaro.togezer

import android.app.Application
import android.content.Context
import android.util.Log

import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.features.freemium.QuotaConfig
import fr.fendaro.togezer.features.freemium.UsageQuotaManager
import fr.fendaro.togezer.i18n.LanguePreference
import fr.fendaro.togezer.util.EmulateurDebug

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TogezerApplication : Application() {

    /**
     * Enveloppe le contexte de base via [LanguePreference.enveloppe]
     * avant [onCreate].
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LanguePreference.enveloppe(base))
    }

    override fun onCreate() {
        super.onCreate()
        EmulateurDebug.configurer(this)
        UsageQuotaManager.init(this)
        // Hands the Application itself to ApiException, a context that lives as long as the
        // process.
        ApiException.contexte = this
        // Charger la config quotas (non-bloquant)
        CoroutineScope(Dispatchers.IO).launch {
            // onCreate does not wait for this load, so early screens may read quotas before it
            // finishes.
            QuotaConfig.charger()
        }
        // An exception here is only logged, so startup continues even if authentication setup
        // fails.
        try {
            AuthManager.init(this)
            Log.d("TogezerApp", "AuthManager init OK")
        } catch (e: Exception) {
            Log.e("TogezerApp", "AuthManager init FAILED: ${e.message}", e)
        }
    }
}
