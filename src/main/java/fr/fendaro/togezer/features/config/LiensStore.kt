package fr.fendaro.togezer.features.config

import android.content.Context
import android.net.Uri

/**
 * Liens pour obtenir l'app Android : page publique Android, Play Store
 * (market://), Play Store web, puis le site.
 */
object LiensStore {

    const val SITE = "https://lienapp.example"
    const val PAGE_ANDROID = "$SITE/android"

    /** Destinations dans l'ordre d'essai : page Android → market → Play Store web → site */
    fun destinations(context: Context): List<Uri> = listOf(
        Uri.parse(PAGE_ANDROID),
        Uri.parse("market://details?id=${context.packageName}"),
        Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"),
        Uri.parse(SITE)
    )
}
