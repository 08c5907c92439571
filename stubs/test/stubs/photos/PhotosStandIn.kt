// Part of the phone's stand-in: its photo library, the MediaStore provider (authority "media").
// Robolectric has none, so an image the app saves into the phone's photos has nowhere to go. This
// provider keeps each inserted row (its ContentValues) in memory and the image itself in a file under
// the app's cache folder (photos-standin/{id}); update merges values, delete removes the row and its
// file, query answers the rows. Started with [installer] (tests and the AppDriver).
package stubs.photos

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.shadows.ShadowContentResolver

class PhotosStandIn : ContentProvider() {

    /** The saved photos, by id, in the order they came. */
    val lignes = LinkedHashMap<Long, ContentValues>()
    private var suivant = 0L

    override fun onCreate() = true

    /** The file holding the image of photo [id]. */
    fun fichier(id: Long) = File(context!!.cacheDir, "photos-standin/$id").apply { parentFile?.mkdirs() }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ++suivant
        lignes[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Only the id in the uri picks the row, and selection is ignored; the real MediaStore also
        // applies the selection.
        val ligne = lignes[ContentUris.parseId(uri)] ?: return 0
        values?.let { ligne.putAll(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        fichier(id).delete()
        return if (lignes.remove(id) != null) 1 else 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        if (id !in lignes) throw java.io.FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(fichier(id), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Projection, selection and sort order are ignored: every row comes back with these three
     * columns, in insertion order, unlike MediaStore, which filters and projects.
     */
    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE)).apply {
            lignes.forEach { (id, v) -> addRow(arrayOf<Any?>(id, v.getAsString(MediaStore.Images.Media.DISPLAY_NAME), v.getAsString(MediaStore.Images.Media.MIME_TYPE))) }
        }

    override fun getType(uri: Uri): String? = lignes[ContentUris.parseId(uri)]?.getAsString(MediaStore.Images.Media.MIME_TYPE)

    companion object {
        /** Puts the phone's photo library in place for [context]'s app; returns it. */
        fun installer(context: Context): PhotosStandIn = PhotosStandIn().apply {
            attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY; packageName = context.packageName })
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this)
        }
    }
}
