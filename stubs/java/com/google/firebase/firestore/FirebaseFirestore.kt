// Stand-in for Firebase Firestore: a small working database kept in the app's process (the
// Firestore server can't be had here). Documents live in memory; every write is applied at once
// and snapshot listeners are told on the main looper, as the real SDK delivers them.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseFirestore private constructor() {
    private val lock = Any()
    /** Collection path -> (document id -> data), ids kept sorted as Firestore orders them. */
    private val collections = HashMap<String, java.util.TreeMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch<*>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, document = false))

    /** Runs [updateFunction] under the database lock, so no other write comes between its reads
     *  and its writes; the writes it made are applied together when it returns. */
    fun <T> runTransaction(updateFunction: Transaction.Function<T>): Task<T> = synchronized(lock) {
        // Runs the function once on the caller's thread and returns an already finished Task. The
        // real SDK runs it away from the main thread and retries it when data it read has changed.
        // It also fails a transaction that reads after it has written. None of that happens here.
        val tx = Transaction(this)
        val result = try { updateFunction.apply(tx) } catch (e: Exception) { return Tasks.forException(e) }
        commit(tx.writes)?.let { Tasks.forException<T>(it) } ?: Tasks.forResult(result)
    }

    // ---- storage --------------------------------------------------------------------------

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) {
        collections[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/'))
    }

    internal fun snapshot(ref: DocumentReference): DocumentSnapshot = snapshot(ref, read(ref.path))

    /** The snapshot holds its own copy, so later writes (or the app changing it) don't reach it. */
    @Suppress("UNCHECKED_CAST")
    private fun snapshot(ref: DocumentReference, data: Map<String, Any?>?) =
        DocumentSnapshot(ref, data?.let { Values.copy(it) as Map<String, Any> })

    internal fun run(query: Query): QuerySnapshot = synchronized(lock) {
        val path = query.collectionPath
        val all = collections[path].orEmpty().map { (id, data) -> snapshot(DocumentReference(this, "$path/$id"), data) }
        QuerySnapshot(query.select(all))
    }

    /** Applies [writes] all together, or none of them; returns the failure if one has to fail. */
    internal fun commit(writes: List<Write>): FirebaseFirestoreException? = synchronized(lock) {
        val changed = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val current = if (w.path in changed) changed[w.path] else read(w.path)
            changed[w.path] = when (w) {
                is Write.Delete -> null
                is Write.Set -> LinkedHashMap<String, Any?>().also { base ->
                    if (w.merge && current != null) base.putAll(Values.copy(current))
                    Values.mergeInto(base, w.data)
                }
                is Write.Update -> {
                    if (current == null) return FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND)
                    Values.copy(current).also { base -> w.fields.forEach { (p, v) -> Values.putPath(base, p, v) } }
                }
            }
        }
        for ((path, data) in changed) {
            val parent = path.substringBeforeLast('/')
            val id = path.substringAfterLast('/')
            if (data == null) collections[parent]?.remove(id)
            else collections.getOrPut(parent) { java.util.TreeMap() }[id] = data
        }
        if (changed.isNotEmpty()) watches.toList().forEach { it.check() }
        null
    }

    /**
     * The Task is already complete when it is returned. The real SDK completes it only once the
     * server has acknowledged the write.
     */
    internal fun write(w: Write): Task<Void> =
        commit(listOf(w))?.let { Tasks.forException<Void>(it) } ?: Tasks.forResult(null)

    // ---- listeners ------------------------------------------------------------------------

    internal fun <T> watch(make: () -> T, key: (T) -> Any?, listener: EventListener<T>): ListenerRegistration =
        synchronized(lock) { Watch(make, key, listener).also { watches += it; it.check() } }

    private inner class Watch<T>(
        val make: () -> T, val key: (T) -> Any?, val listener: EventListener<T>,
    ) : ListenerRegistration {
        @Volatile var removed = false
        var last: Any? = this // nothing sent yet

        /** Called under the lock after every write; sends the result only when it changed. */
        fun check() {
            val snap = make()
            val k = key(snap)
            if (k == last) return
            last = k
            main.post { if (!removed) listener.onEvent(snap, null) }
        }

        override fun remove() {
            removed = true
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private val db by lazy { FirebaseFirestore() }
        private val random = SecureRandom()
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        @JvmStatic fun getInstance(): FirebaseFirestore = db

        internal fun newId(): String = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

        /** Checks a slash-separated path: an odd number of segments names a collection, even a document. */
        internal fun checkPath(path: String, document: Boolean): String {
            val segments = path.trim('/').split('/')
            require(segments.none { it.isEmpty() } && (segments.size % 2 == 0) == document) {
                "Invalid ${if (document) "document" else "collection"} reference: '$path' has ${segments.size} segment(s)"
            }
            return segments.joinToString("/")
        }
    }
}

/** A write kept for [FirebaseFirestore.commit]. */
internal sealed class Write(val path: String) {
    class Set(path: String, val data: Map<*, *>, val merge: Boolean) : Write(path)
    class Update(path: String, val fields: List<Pair<List<String>, Any?>>) : Write(path)
    class Delete(path: String) : Write(path)
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = db.snapshot(documentRef)

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction =
        also { writes += Write.Set(documentRef.path, Values.asMap(data), merge = true) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        also { writes += Write.Update(documentRef.path, Values.updates(data)) }
}
