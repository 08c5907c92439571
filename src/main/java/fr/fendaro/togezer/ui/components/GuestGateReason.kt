package fr.fendaro.togezer.ui.components

import android.content.Context
import fr.fendaro.togezer.R

/**
 * Types de « soft gate » d'invitation : message contextuel quand un invité
 * tente une action qui demande un compte. Chaque entrée porte un emoji et
 * un titre localisé ; le sous-titre est commun à toutes les entrées.
 * `title(ctx)`/`subtitle(ctx)` résolvent la valeur localisée à l'appel.
 */
enum class GuestGateReason {
    CreateEvent,
    CreateBand,
    CreateCdC,
    CreateCagnotte,
    CreateColoc,
    SendMessage,
    LaunchPulse,
    Engage,
    Share,
    ShareLocation,
    ImportContacts,
    Generic;

    /**
     * The when has no else branch, so adding an enum entry fails to compile until it gets an emoji
     * and a title.
     */
    val emoji: String
        get() = when (this) {
            CreateEvent -> "🎉"
            CreateBand -> "👥"
            CreateCdC -> "❤️"
            CreateCagnotte -> "💰"
            CreateColoc -> "🏠"
            SendMessage -> "💬"
            LaunchPulse -> "📍"
            Engage -> "👍"
            Share -> "🔗"
            ShareLocation -> "🗺️"
            ImportContacts -> "📇"
            Generic -> "✨"
        }

    /**
     * Strings are resolved on each call from the given Context, so they follow that Context's
     * current locale. They are never cached on the enum.
     */
    fun title(ctx: Context): String = when (this) {
        CreateEvent -> ctx.getString(R.string.guest_gate_cree_ton_evenement)
        CreateBand -> ctx.getString(R.string.guest_gate_reunis_ta_bande)
        CreateCdC -> ctx.getString(R.string.guest_gate_partage_un_coup_de_c_ur)
        CreateCagnotte -> ctx.getString(R.string.guest_gate_lance_une_cagnotte)
        CreateColoc -> ctx.getString(R.string.guest_gate_gere_ta_coloc)
        SendMessage -> ctx.getString(R.string.guest_gate_ecris_a_tes_potes)
        LaunchPulse -> ctx.getString(R.string.guest_gate_lance_un_pulse)
        Engage -> ctx.getString(R.string.guest_gate_rejoins_la_conversation)
        Share -> ctx.getString(R.string.guest_gate_partage_avec_tes_potes)
        ShareLocation -> ctx.getString(R.string.guest_gate_partage_ta_position)
        ImportContacts -> ctx.getString(R.string.guest_gate_retrouve_tes_potes)
        Generic -> ctx.getString(R.string.guest_gate_cree_ton_compte)
    }

    /**
     * Every reason shares this one subtitle, and only the title and emoji vary per entry.
     */
    fun subtitle(ctx: Context): String = ctx.getString(R.string.guest_gate_c_est_gratuit_et_ca_prend)
}
