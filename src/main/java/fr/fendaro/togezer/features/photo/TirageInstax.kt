/*
 * Builds a single printable bitmap: loads the photo through Coil, paints a white 540 × 860 canvas,
 * and fills the upper frame with a center-cropped photo or a grey block. It then writes the title
 * and date at the bottom left and draws the replay QR code at the bottom right.
 */
package fr.fendaro.togezer.features.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Le tirage Instax tel que [InstaxPreviewSheet] le montre, en image à enregistrer : cadre polaroid
 * mini (54 × 86, 10 px le mm), la photo recadrée, le titre et la date sur la bande du bas et le QR
 * code du [replayLink]. Une photo introuvable laisse sa place grise, comme l'aperçu.
 */
suspend fun tirageInstax(context: Context, photoUrl: String?, eventTitle: String, eventDate: String, replayLink: String): Bitmap {
    // Null when there is no URL, when the load fails, or when the drawable is not a
    // BitmapDrawable. Hardware bitmaps are refused so the result can be drawn onto the software
    // Canvas below.
    val photo = photoUrl?.let { url ->
        val r = context.imageLoader.execute(ImageRequest.Builder(context).data(url).allowHardware(false).build())
        ((r as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap
    }
    val tirage = Bitmap.createBitmap(540, 860, Bitmap.Config.ARGB_8888)
    val c = Canvas(tirage)
    c.drawColor(Color.WHITE)
    // La photo au format 46 × 62, centrée et recadrée.
    val cadre = Rect(30, 30, 510, 677)
    if (photo != null) {
        // The larger ratio makes the photo cover the whole 480 × 647 frame. The source rectangle
        // is the frame size divided by that ratio, centered. Example: a 1000 × 1000 photo gives
        // ratio 0.647 and a source of 741 × 1000 starting at x 129, so the sides are cut.
        val echelle = maxOf(cadre.width().toFloat() / photo.width, cadre.height().toFloat() / photo.height)
        val l = (cadre.width() / echelle).toInt(); val h = (cadre.height() / echelle).toInt()
        val x = (photo.width - l) / 2; val y = (photo.height - h) / 2
        c.drawBitmap(photo, Rect(x, y, x + l, y + h), cadre, Paint(Paint.FILTER_BITMAP_FLAG))
    } else {
        c.drawRect(cadre, Paint().apply { color = 0xFFE8E8E8.toInt() })
    }
    c.drawText(eventTitle, 30f, 735f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 30f; typeface = Typeface.DEFAULT_BOLD })
    c.drawText(eventDate, 30f, 775f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 22f })
    c.drawBitmap(qrCode(replayLink, 150), null, Rect(360, 692, 510, 842), null)
    return tirage
}
