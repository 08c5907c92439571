/*
 * Lists the sections of the friends area, in a fixed order. Each section has a fallback label, an
 * icon, an accent colour and an optional vocabulary key. libelle() gives the shown title: it uses
 * CommunityManager.vocab when a key is set, and the fixed label otherwise.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import fr.fendaro.togezer.features.community.CommunityManager
import fr.fendaro.togezer.ui.theme.Cyan700
import fr.fendaro.togezer.ui.theme.Mint700
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * vocabKey defaults to null, and only GROUPES, CDC and PULSES set one, so the other five always
 * show their fixed label.
 */
enum class PotesSection(val label: String, val sfIcon: ImageVector, val color: Color, val vocabKey: String? = null) {
    NEWS        ("Actus",                Icons.Default.GroupAdd,            TogezerPink),
    CONTACTS    ("Contacts",             Icons.Default.People,              Mint700),
    /**
     * GROUPES.libelle() returns CommunityManager.vocab("bande") rather than "Bande", unless that
     * lookup yields null.
     */
    GROUPES     ("Bande",                Icons.Default.Groups,              Cyan700, "bande"),
    CDC         ("Coups de cœur",        Icons.Default.Favorite,            TogezerPink, "cdc"),
    PULSES      ("Pulse",                Icons.Default.Sensors,             TogezerMint, "pulse"),
    SOCIAL_DNA  ("ADN social",           Icons.Default.FavoriteBorder,      TogezerMint),
    BADGES      ("Badges",               Icons.Default.MilitaryTech,        TogezerGold),
    /**
     * Declaration order sets each entry's ordinal and the order of entries, so reordering these
     * lines changes both.
     */
    FIL         ("En cours",             Icons.AutoMirrored.Filled.Article, TogezerGold);

    /**
     * The elvis falls back to label when vocabKey is null, or when the vocabulary lookup returns
     * null.
     */
    fun libelle(): String = vocabKey?.let { CommunityManager.vocab(it) } ?: label
}
