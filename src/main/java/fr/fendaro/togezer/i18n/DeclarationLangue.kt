package fr.fendaro.togezer.i18n

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Déclaration serveur de la langue de l’utilisateur (`/users/{uid}.language`).
 *
 * Un marqueur local évite de rejouer l’écriture tant que rien n’a changé.
 * En cas d’échec, le marqueur est annulé pour retenter au prochain appel.
 *
 * @see LanguePreference
 */
object DeclarationLangue {

    /**
     * Same file as LanguePreference, so both objects share one preferences store under different
     * keys.
     */
    private const val FICHIER = "togezer_prefs"
    private const val CLE = "langue_declaree"

    private val app: Context
        get() = FirebaseApp.getInstance().applicationContext

    /** Langue effective de l’app (choix manuel ou suivi du système). */
    fun langueAffichee(): String = LanguePreference.codeEffectif(app)

    /** Langue du système, ou chaîne vide si elle ne peut être lue. */
    fun langueSysteme(): String =
        runCatching { Resources.getSystem().configuration.locales[0].toLanguageTag() }
            .getOrDefault("")

    /** Champs langue écrits dans le document utilisateur. */
    fun champs(): Map<String, String> =
        mapOf("language" to langueAffichee(), "languageSysteme" to langueSysteme())

    /**
     * Changing the user, the app language or the system language changes the fingerprint, so a new
     * declaration is sent.
     */
    private fun empreinte(uid: String) = "$uid|${langueAffichee()}|${langueSysteme()}"

    private val prefs: SharedPreferences
        get() = app.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)

    /** Mémorise l’empreinte comme déjà déclarée. */
    fun memoriser(uid: String) {
        // Marks the fingerprint as declared without writing to the server.
        prefs.edit().putString(CLE, empreinte(uid)).apply()
    }

    /**
     * Déclare la langue si elle a changé depuis la dernière déclaration.
     * Sans utilisateur connecté, ne fait rien (pas de marqueur posé).
     */
    suspend fun declarerSiChange() {
        // With no signed-in user, nothing is written and no marker is set.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val empreinte = empreinte(uid)
        // The write is skipped when the stored fingerprint already matches.
        if (prefs.getString(CLE, null) == empreinte) return

        // Marqueur posé AVANT l’écriture : évite deux écritures concurrentes.
        prefs.edit().putString(CLE, empreinte).apply()
        try {
            // merge keeps the other fields of the user document and only overwrites language and
            // languageSysteme.
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .set(champs(), SetOptions.merge())
                .await()
            Log.d("Langue", "🟩 langue declaree : $empreinte")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Échec : on annule le marqueur (sauf si un write plus récent
            // l’a déjà remplacé) pour retenter au prochain appel.
            if (prefs.getString(CLE, null) == empreinte) {
                // Removing the marker makes the next call retry the write.
                prefs.edit().remove(CLE).apply()
            }
            Log.e("Langue", "🟥 declaration de langue : ${e.message}")
        }
    }
}
