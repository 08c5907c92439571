/*
 * Writes a bitmap into the device photo library through MediaStore on the IO dispatcher. It
 * inserts an entry first, then streams the PNG into that entry.
 */
package fr.fendaro.togezer.features.photo

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enregistre [image] dans les photos du téléphone (MediaStore, en PNG, dossier Pictures/Togezer)
 * sous le nom [nom]. Rend l'Uri de la photo, ou null si elle n'a pas pu être écrite.
 */
suspend fun enregistrerDansPhotos(context: Context, image: Bitmap, nom: String): Uri? = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val valeurs = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$nom.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // On Android 10 and above the file goes under Pictures/Togezer and is flagged pending,
        // which hides it from other apps until it is fully written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Togezer")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    // An insert that throws or returns null ends the call with null, and nothing is written.
    val uri = try {
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valeurs)
    } catch (e: Exception) {
        Log.e("Photos", "🟥 insertion refusée : ${e.message}"); null
    } ?: return@withContext null
    try {
        // A null stream and a false result from compress both leave ecrit false, so check throws
        // and the catch below runs. For PNG the quality value is ignored.
        val ecrit = resolver.openOutputStream(uri)?.use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
        check(ecrit) { "image non écrite" }
        // The photo shows in the gallery once it is no longer pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        uri
    } catch (e: Exception) {
        Log.e("Photos", "🟥 $nom : ${e.message}")
        // Removes the half-written entry so no empty photo is left behind; a failing delete is
        // ignored.
        runCatching { resolver.delete(uri, null, null) }
        null
    }
}
