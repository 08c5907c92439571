/*
 * Turns an Android Intent or a raw Uri into a DeepLink value. The Intent overload only pulls out
 * the data Uri and hands it to the Uri overload. That overload splits the path into segments and
 * dispatches on the scheme: the custom "togezer" scheme goes to a host-based table, and http/https
 * goes to web-link parsing only for the allowed hosts. No state is kept between calls. A null
 * Intent or one without data gives null, while the Uri overload never returns null and falls back
 * to DeepLink.Unknown.
 */
package fr.fendaro.togezer.features.config

import android.content.Intent
import android.net.Uri
import android.util.Log
import fr.fendaro.togezer.data.bandes.LienBande
import fr.fendaro.togezer.data.invite.LienInvitation

/**
 * Parse les Intent et URI pour extraire le DeepLink
 */
object DeepLinkRouter {

    /**
     * Parse un Intent (depuis MainActivity.onCreate ou onNewIntent)
     */
    fun parse(intent: Intent?): DeepLink? {
        // Null here means there is nothing to route, which callers must tell apart from
        // DeepLink.Unknown.
        val data = intent?.data ?: return null
        return parse(data)
    }

    /**
     * Parse une URI brute
     * Formats supportés :
     *  - lien web /join               → JoinInvite ou JoinReferral
     *  - lien web /bande              → BandeLien
     *  - lien web /e/{token}          → PublicEvent
     *  - schéma personnalisé : le host désigne la destination
     *    (invitations, agent-respond?w=XXX&u=YYY, etc.)
     */
    fun parse(uri: Uri): DeepLink {
        val scheme = uri.scheme ?: return DeepLink.Unknown
        // A missing host becomes "", which matches no custom host and no allowed domain, so it
        // ends as Unknown.
        val host = uri.host ?: ""
        // Blank pieces are dropped so that leading, trailing or doubled slashes don't shift
        // indexes, e.g. "/e//abc/" gives ["e", "abc"].
        val pathSegments = (uri.path ?: "").split("/").filter { it.isNotBlank() }

        return when (scheme) {
            "togezer" -> parseCustomScheme(host, pathSegments, uri)
            "https", "http" -> {
                // Domaines web autorisés
                val autorise = host in listOf("app.lienapp.example", "lienapp.example", "www.lienapp.example")
                if (autorise) parseWebLink(pathSegments, uri) else DeepLink.Unknown
            }
            else -> DeepLink.Unknown
        }
    }

    private fun parseCustomScheme(host: String, segments: List<String>, uri: Uri): DeepLink {
        return when (host) {
            "invitations" -> DeepLink.Invitations
            "express" -> DeepLink.Express
            "negotiation" -> {
                val id = segments.firstOrNull() ?: uri.getQueryParameter("id") ?: return DeepLink.Unknown
                DeepLink.Negotiation(id)
            }
            "agent-checkpoint" -> {
                val id = segments.firstOrNull() ?: uri.getQueryParameter("id") ?: return DeepLink.Unknown
                DeepLink.AgentCheckpoint(id)
            }
            "concierge" -> DeepLink.Concierge(uri.getQueryParameter("id"))
            "referral" -> DeepLink.Referral
            "agent-respond" -> {
                // "w" est obligatoire, "u" absent vaut ""
                val w = uri.getQueryParameter("w") ?: return DeepLink.Unknown
                val u = uri.getQueryParameter("u") ?: ""
                DeepLink.AgentRespond(w, u)
            }
            "profile" -> DeepLink.Profile
            "cdc" -> {
                // The cdc, trip, pulse and happening hosts read only the first path segment and
                // ignore any id query parameter.
                val bandId = segments.firstOrNull() ?: return DeepLink.Unknown
                DeepLink.CDC(bandId)
            }
            "trip" -> {
                val bandId = segments.firstOrNull() ?: return DeepLink.Unknown
                DeepLink.Trip(bandId)
            }
            "event" -> {
                val id = segments.firstOrNull() ?: uri.getQueryParameter("id") ?: return DeepLink.Unknown
                DeepLink.Event(id)
            }
            "potes" -> DeepLink.Potes
            "pulse" -> {
                val bandId = segments.firstOrNull() ?: return DeepLink.Unknown
                DeepLink.Pulse(bandId)
            }
            "voice" -> DeepLink.Voice
            "happening" -> DeepLink.Happening(segments.firstOrNull() ?: return DeepLink.Unknown)
            else -> DeepLink.Unknown
        }
    }

    private fun parseWebLink(segments: List<String>, uri: Uri): DeepLink {
        // /join : invitation directe ou parrainage
        val premier = segments.firstOrNull()
        // Both "/join" and "/join.html" match. The invitation token is tried before referral, so a
        // link carrying both yields JoinInvite.
        if (premier?.removeSuffix(".html") == "join") {
            val url = uri.toString()
            // Invitation directe
            LienInvitation.jetonDepuisLien(url)?.let { return DeepLink.JoinInvite(it) }
            // Parrainage
            LienInvitation.parrainageDepuisLien(url)?.let { return DeepLink.JoinReferral(it) }
            return DeepLink.Unknown
        }
        // /bande
        if (segments.firstOrNull() == "bande") {
            return LienBande.codeDepuisLien(uri.toString())?.let { DeepLink.BandeLien(it) } ?: DeepLink.Unknown
        }
        // "/e" alone is Unknown, and extra segments after the token are ignored: "/e/abc/x" gives
        // PublicEvent("abc").
        if (segments.firstOrNull() == "e" && segments.size >= 2) {
            return DeepLink.PublicEvent(segments[1])
        }
        return DeepLink.Unknown
    }

    /**
     * Relies on DeepLink's toString for the logged text.
     */
    fun log(deepLink: DeepLink) {
        Log.d("DeepLink", "🔗 Parsed: $deepLink")
    }
}
