/*
 * Renders text as a square QR code bitmap using ZXing's QRCodeWriter.
 */
package fr.fendaro.togezer.features.photo

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Le QR code de [texte], noir sur blanc avec une marge d'un module, carré de [taille] pixels. */
fun qrCode(texte: String, taille: Int): Bitmap {
    val m = QRCodeWriter().encode(texte, BarcodeFormat.QR_CODE, taille, taille, mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are filled row by row: index i maps to x = i % width and y = i / width, so with a
    // width of 192, i = 193 is (1, 1). The sizes come from the matrix, not from taille.
    val pixels = IntArray(m.width * m.height) { i -> if (m.get(i % m.width, i / m.width)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
}
