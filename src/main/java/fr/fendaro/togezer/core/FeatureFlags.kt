/*
 * Keeps boolean switches in a private preferences file. A read falls back to the enum default when
 * a key is absent. observe lazily creates one MutableStateFlow per flag, seeded from the
 * preferences. set, reset and resetAll write the preferences first, then push the new value into
 * any flow that already exists. APP_LOCK is also copied into a separate security preferences file.
 */
package fr.fendaro.togezer.core

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Système simple de feature flags pour Togezer.
 * Stocke l'état dans SharedPreferences ("togezer.feature_flags") et expose un StateFlow
 * par flag pour être consommé en Compose.
 *
 * Activation à chaud : un appel à [set] met à jour la SharedPreferences et
 * notifie immédiatement les observateurs (Compose recompose).
 */
object FeatureFlags {

    private const val PREFS_NAME = "togezer.feature_flags"
    /**
     * Keyed by Flag.key, with entries only for flags that have been observed. A flag never
     * observed gets no flow here, and its first observe reads the stored value.
     */
    private val flows = mutableMapOf<String, MutableStateFlow<Boolean>>()

    /**
     * Going through applicationContext makes any Context passed in resolve to the same preferences
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reads the preferences on every call, with no caching. A missing key, never set or removed by
     * reset or resetAll, yields the enum default: EVENT_PHOTO_GALLERY reads true on a fresh
     * install.
     */
    fun isEnabled(context: Context, flag: Flag): Boolean =
        prefs(context).getBoolean(flag.key, flag.default)

    /**
     * APP_LOCK is the app lock's switch: its value is also the `togezer.security` /
     * `app_lock_enabled` preference that the start gate reads (see AppLockScreen).
     */
    private fun suivreVerrou(context: Context, flag: Flag, enabled: Boolean) {
        // Every other flag returns here, so only APP_LOCK is copied to the security preferences.
        if (flag != Flag.APP_LOCK) return
        context.applicationContext.getSharedPreferences("togezer.security", Context.MODE_PRIVATE)
            .edit().putBoolean("app_lock_enabled", enabled).apply()
    }

    /**
     * The preferences write comes first, then the APP_LOCK copy, then the flow update. apply
     * updates the in-memory preferences at once and writes to disk later, so a following isEnabled
     * already sees the value.
     */
    fun set(context: Context, flag: Flag, enabled: Boolean) {
        prefs(context).edit().putBoolean(flag.key, enabled).apply()
        suivreVerrou(context, flag, enabled)
        flows[flag.key]?.value = enabled
    }

    /**
     * Removes the key rather than writing the default, so isEnabled falls back to flag.default.
     * The copy and the flow get the default explicitly: resetting APP_LOCK writes false to
     * app_lock_enabled.
     */
    fun reset(context: Context, flag: Flag) {
        prefs(context).edit().remove(flag.key).apply()
        suivreVerrou(context, flag, flag.default)
        flows[flag.key]?.value = flag.default
    }

    fun resetAll(context: Context) {
        // clear wipes every key in this preferences file, not only those of known flags.
        prefs(context).edit().clear().apply()
        // The security file is not cleared; only its app_lock_enabled is set back to APP_LOCK's
        // default of false.
        suivreVerrou(context, Flag.APP_LOCK, Flag.APP_LOCK.default)
        // Keys in flows only ever come from observe using flag.key, so each lookup finds its Flag.
        flows.forEach { (key, flow) ->
            // Reset au default du Flag correspondant
            Flag.entries.firstOrNull { it.key == key }?.let { flow.value = it.default }
        }
    }

    /**
     * getOrPut returns the same flow on repeated calls for a flag, seeded at first call. After
     * that the flow changes only through set, reset and resetAll.
     */
    fun observe(context: Context, flag: Flag): StateFlow<Boolean> {
        return flows.getOrPut(flag.key) {
            MutableStateFlow(isEnabled(context, flag))
        }.asStateFlow()
    }

    /** Snapshot de tous les flags connus. */
    fun snapshot(context: Context): Map<Flag, Boolean> =
        Flag.entries.associateWith { isEnabled(context, it) }

    /**
     * key is both the preference name and the flows key, and default applies whenever that key is
     * absent. label and description are not read in this file.
     */
    enum class Flag(
        val key: String,
        val default: Boolean,
        val label: String,
        val description: String
    ) {
        /**
         * The only entry that suivreVerrou copies into the security preferences.
         */
        APP_LOCK(
            key = "app_lock",
            default = false,
            label = "Verrouillage biometrique",
            description = "Ecran de verrouillage biometrique au demarrage (Face/Touch/Empreinte)"
        ),
        PHOTO_EDITOR(
            key = "photo_editor",
            default = false,
            label = "Editeur photo social",
            description = "SocialPhotoEditor : 10 filtres, texte, stickers, badges, dessin"
        ),
        STORY_KIT(
            key = "story_kit",
            default = false,
            label = "Partage Stories",
            description = "StoryKitSheet : partage vers Instagram/Snapchat/TikTok avec themes"
        ),
        INSTAX_PRINT(
            key = "instax_print",
            default = false,
            label = "Aperçu Instax",
            description = "InstaxPreviewSheet : cadre polaroid + QR code Replay IA"
        ),
        /**
         * One of four entries defaulting to true, with AI_FEATURES_GLOBAL, LOCATION_SHARING and
         * PUSH_NOTIFICATIONS. Each reads as on until set off, and reset or resetAll turns it back
         * on.
         */
        EVENT_PHOTO_GALLERY(
            key = "event_photo_gallery",
            default = true,
            label = "Galerie photos event",
            description = "EventPhotoGalleryBlock : galerie 3xN + quota Standard/Premium"
        ),
        AMBASSADOR_BADGE(
            key = "ambassador_badge",
            default = false,
            label = "Badge Ambassadeur",
            description = "Badge or apres 5 invites + share Intent + progress card"
        ),
        CREATOR_PROGRAM(
            key = "creator_program",
            default = false,
            label = "Programme Creator",
            description = "Programme Creator hebdo avec avantages exclusifs + badge chip inline"
        ),
        AI_EXPERIENCE_SUGGESTIONS(
            key = "ai_experience_suggestions",
            default = false,
            label = "Suggestions IA experiences",
            description = "Backend Vercel /api/experiences/suggest pas encore branche - a activer une fois pret"
        ),
        BAND_NFC_TAG(
            key = "band_nfc_tag",
            default = false,
            label = "Tag NFC bande",
            description = "Ecrit un tag NFC pour rejoindre une bande en tap physique"
        ),
        BAND_WRAPPED(
            key = "band_wrapped",
            default = false,
            label = "Band Wrapped",
            description = "Recap annuel style Spotify Wrapped pour bande"
        ),
        TOGEZER_PASSPORT(
            key = "togezer_passport",
            default = false,
            label = "Passeport Togezer",
            description = "Passeport de voyage social avec tampons events/pays"
        ),
        SOCIAL_PREDICTOR(
            key = "social_predictor",
            default = false,
            label = "Predicteur social IA",
            description = "IA qui predit compatibilite entre membres d'une bande"
        ),
        ZEN_PLAN(
            key = "zen_plan",
            default = false,
            label = "Plan Zen",
            description = "Mode plan zen : moins de notifications, ambiance apaisee"
        ),
        DISPO_NOW(
            key = "dispo_now",
            default = false,
            label = "Dispo Maintenant",
            description = "Signal instantane de disponibilite aux potes proches"
        ),

        // Kill-switches (defaults true = on, peuvent être coupés en cas de bug)
        AI_FEATURES_GLOBAL(
            key = "ai_features_global",
            default = true,
            label = "Toutes les features IA",
            description = "Kill-switch global : coupe toutes les features consommant du token Claude"
        ),
        LOCATION_SHARING(
            key = "location_sharing",
            default = true,
            label = "Partage position temps reel",
            description = "Kill-switch : coupe la publication continue de position sur Firestore"
        ),
        PUSH_NOTIFICATIONS(
            key = "push_notifications",
            default = true,
            label = "Notifications push",
            description = "Kill-switch : ignore les push recus (utile en cas de spam bug)"
        ),
    }
}
