package fr.fendaro.togezer.features.extra

import java.net.URLEncoder

/**
 * Construction des liens d'affiliation (Travelpayouts, AWIN).
 */
object AffiliateTracker {

    // ── AWIN ─────────────────────────────────────────────────────────
    const val SPORT_DECOUVERTE_MID = "75954"  // Sport Découverte Media ID dans AWIN

    // ── URLs de base Travelpayouts ──
    val KIWI_FLIGHTS            = "https://kiwi.tpk.lv/Togezer"

    val GETRENTACAR             = "https://getrentacar.tpk.lv/Togezer"

    // ATTRACTIONS
    val TIQETS                  = "https://tiqets.tpk.lv/m1dPN38D"
    val VIATOR_FR               = "https://www.viator.com/?pid=P00000000&mcid=42383&medium=link"  // Viator PID à remplacer
    val KLOOK                   = "https://klook.tpk.lv/KL0KvB0W"

    // ══════════════════════════════════════════════════════════════════════════
    // Fonctions de construction des URLs
    // ══════════════════════════════════════════════════════════════════════════

    fun buildTravelpayoutsUrl(marker: String, base: String): String {
        // Marker and base are inserted unencoded, so both must already be URL-safe; base must not
        // already contain a query string.
        return "$base?marker=$marker&locale=fr"
    }

    /**
     * programId is inserted unencoded and is expected to be a numeric AWIN merchant ID such as
     * SPORT_DECOUVERTE_MID.
     */
    fun buildAwinUrl(programId: String, destination: String): String {
        // The destination is form-encoded so its own query and slashes survive inside the ued
        // parameter.
        val encoded = URLEncoder.encode(destination, "UTF-8")
        return "https://www.awin1.com/cread.php?awinmid=$programId&awinaffid=YOUR_AWIN_AFFILIATE_ID&clickref=togezer_android&ued=$encoded"
    }

    // Sport Découverte — AWIN
    fun sportDecouverteUrl(path: String = ""): String =
        buildAwinUrl(SPORT_DECOUVERTE_MID, "https://www.sport-decouverte.com$path")
}
