package fr.fendaro.togezer.features.detail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Ouvre l'URL de réservation d'une expérience si celle-ci est fournie.
 *
 * @property offer Offre contenant l'URL de réservation.
 * @property context Contexte Android utilisé pour démarrer l'intent.
 */
internal class ExperienceOfferClick(
    private val offer: ExperienceOffer,
    private val context: Context
) : () -> Unit {

    /**
     * Does nothing when the URL is blank; otherwise hands the parsed URL to any app that handles
     * ACTION_VIEW.
     */
    override fun invoke() {
        if (!offer.bookingUrl.isBlank()) try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(offer.bookingUrl)
                )
            )
        } catch (e: ActivityNotFoundException) {
        }
    }

}
