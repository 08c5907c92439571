// Stand-in for Firebase Storage (firebase-storage is not served here): objects are files kept under
// the app's cache folder (cache/stub-storage/<path>); a download URL is the file:// Uri of that
// file, which the app's image and audio loaders can open here. Work runs on one background thread.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors

class FirebaseStorage private constructor(internal val root: File) {

    val reference: StorageReference get() = StorageReference(this, "")

    internal fun <T> onIo(block: () -> T?): Task<T> {
        val t = TaskCompletionSource<T>()
        io.execute {
            try {
                t.setResult(block())
            } catch (e: StorageException) {
                t.setException(e)
            } catch (e: Exception) {
                t.setException(StorageException(StorageException.ERROR_UNKNOWN, e.message ?: e.toString(), e))
            }
        }
        return t.task
    }

    companion object {
        private val io = Executors.newSingleThreadExecutor { Thread(it, "stub-storage").apply { isDaemon = true } }

        /** The running app, found without a FirebaseApp; null off Android. */
        internal val app: Context?
            get() = runCatching {
                Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
            }.getOrNull()

        private val shared by lazy {
            FirebaseStorage(File(app?.cacheDir ?: File(System.getProperty("java.io.tmpdir")!!), "stub-storage"))
        }

        @JvmStatic fun getInstance(): FirebaseStorage = shared
    }
}

class StorageReference internal constructor(val storage: FirebaseStorage, private val path: String) {

    private val file: File get() = File(storage.root, path)

    /** Path segments "." and ".." are dropped, so no object lies outside the storage folder. */
    fun child(pathString: String): StorageReference = StorageReference(
        storage,
        (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() && it != "." && it != ".." }.joinToString("/"),
    )

    /**
     * Returns a plain Task with no progress, pause or cancel, and the snapshot holds only the
     * reference and byte count. The real putBytes and putFile return an UploadTask.
     */
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = upload { it.writeBytes(bytes) }

    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = upload { out -> open(uri).use { input -> out.outputStream().use { input.copyTo(it) } } }

    val downloadUrl: Task<Uri> get() = storage.onIo { Uri.fromFile(existing()) }

    fun delete(): Task<Void> = storage.onIo { existing().delete(); null }

    private fun upload(write: (File) -> Unit): Task<UploadTask.TaskSnapshot> = storage.onIo {
        if (path.isEmpty()) throw StorageException(StorageException.ERROR_UNKNOWN, "Cannot upload to the root reference.")
        val f = file
        f.parentFile?.mkdirs()
        val part = File(f.parentFile, ".${f.name}.part")
        write(part)
        if (!part.renameTo(f)) throw StorageException(StorageException.ERROR_UNKNOWN, "Could not store $path")
        UploadTask.TaskSnapshot(this, f.length())
    }

    private fun existing(): File = file.takeIf { path.isNotEmpty() && it.isFile }
        ?: throw StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.")

    private fun open(uri: Uri): InputStream =
        if (uri.scheme == null || uri.scheme == "file") FileInputStream(uri.path ?: "")
        else FirebaseStorage.app?.contentResolver?.openInputStream(uri)
            ?: throw StorageException(StorageException.ERROR_UNKNOWN, "Cannot read $uri")

    override fun toString() = "gs://stub-storage/$path"
}

class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val storage: StorageReference, val bytesTransferred: Long)
}

class StorageException : FirebaseException {
    val errorCode: Int

    constructor(errorCode: Int, message: String) : super(message) { this.errorCode = errorCode }
    constructor(errorCode: Int, message: String, cause: Throwable) : super(message, cause) { this.errorCode = errorCode }

    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
