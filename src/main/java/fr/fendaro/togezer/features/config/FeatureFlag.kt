/*
 * Lists the switchable features, each pairing a remote key with the value to use when no value for
 * that key is known. FeatureFlagsService.isEnabled looks up the flag's key in the live or cached
 * map and falls back to defaultValue only when the key is absent. Only NOTRE_TOGEZER and BAND_MAP
 * default to on.
 */
package fr.fendaro.togezer.features.config

/**
 * Fonctionnalités activables / désactivables depuis la console Firebase
 */
enum class FeatureFlag(val key: String, val defaultValue: Boolean) {
    /**
     * The key must match the remote field name exactly, case included; otherwise the default
     * always applies.
     */
    NOTRE_TOGEZER("notreTogezer", true),
    BAND_MAP("bandMap", true),

    /**
     * Every flag from here down is off until a remote true value arrives.
     */
    ZEN_PLAN("zenPlan", false),
    SERENDIPITY("serendipity", false),
    SOCIAL_BRAIN("socialBrain", false),
    SOCIAL_COMPASS("socialCompass", false),
    SPLIT_STORY("splitStory", false),
    BAND_MOOD("bandMood", false),
    TOGEZER_PAY("togezerPay", false),
    CAGNOTTE_STRIPE("cagnotteStripe", false),
    FRIEND_BALANCE("friendBalance", false),
    AI_RECOMMENDATIONS("aiRecommendations", false),
    PRO_VITRINE("proVitrine", false),

    LIVING_MEMORY("livingMemory", false),
    EXPERIENCE_NETWORK("experienceNetwork", false),
    SOCIAL_PREDICTOR("socialPredictor", false),
    GAMING_IRL("gamingIRL", false),

    AI_ORCHESTRATOR("aiOrchestrator", false),
    AI_PLAYLIST("aiPlaylist", false),
    AI_PHOTOGRAPHER("aiPhotographer", false),
    PERSONALITY_INSIGHTS("personalityInsights", false),
    GROUP_TRANSLATOR("groupTranslator", false),

    TGZ_VOICE("tgzVoice", false),
    BAND_HEARTBEAT("bandHeartbeat", false),
    BAND_AURA("bandAura", false),
    BAND_VOICEMAIL("bandVoicemail", false),
    LIVING_WALL("livingWall", false),
    TIME_CAPSULE("timeCapsule", false),
    TOGEZER_PASSPORT("togezerPassport", false),

    VIRTUAL_SALON("virtualSalon", false),
    DJ_MODE("djMode", false),
    NFC_TAG("nfcTag", false),
    INSTAX_PRINT("instaxPrint", false)
}
