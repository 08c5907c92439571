// Stand-in for Firebase Firestore: references and queries over the database kept in the app's
// process (see FirebaseFirestore.kt). Only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(db, FirebaseFirestore.checkPath("$path/$collectionPath", document = false))

    /**
     * Here the task is already complete when returned; in Firestore, get() completes it later,
     * once the read finishes.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.snapshot(this))

    /** Every source reads the same in-process store. */
    fun get(@Suppress("UNUSED_PARAMETER") source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Any): Task<Void> = db.write(Write.Set(path, Values.asMap(data), merge = false))

    fun set(data: Any, @Suppress("UNUSED_PARAMETER") options: SetOptions): Task<Void> =
        db.write(Write.Set(path, Values.asMap(data), merge = true))

    fun update(data: Map<String, Any?>): Task<Void> = db.write(Write.Update(path, Values.updates(data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        require(moreFieldsAndValues.size % 2 == 0) { "update() needs field and value pairs" }
        val pairs = listOf(field to value) +
            moreFieldsAndValues.toList().chunked(2).map { (f, v) -> f as String to v }
        return db.write(Write.Update(path, Values.updates(pairs.toMap())))
    }

    fun delete(): Task<Void> = db.write(Write.Delete(path))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ db.snapshot(this) }, { it.exists() to it.data }, listener)

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    /** Path of the collection the query reads. */
    internal val collectionPath: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val orders: List<Pair<List<String>, Direction>> = emptyList(),
    private val limit: Long = -1,
    private val fromEnd: Boolean = false,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(field: List<String>, test: (Any?) -> Boolean) = Query(
        db, collectionPath, filters + { d -> d.value(field).let { it !== Values.MISSING && test(it) } }, orders, limit, fromEnd,
    )

    private fun sameKind(a: Any?, b: Any?) = Values.order(a) == Values.order(b)

    fun whereEqualTo(field: String, value: Any?): Query = where(Filter.equalTo(field, value))

    /**
     * An empty list keeps no document here; Firestore throws for an empty "in" list.
     */
    fun whereIn(field: String, values: List<Any?>): Query = whereIn(Values.split(field), values)

    fun whereIn(fieldPath: FieldPath, values: List<Any?>): Query = whereIn(fieldPath.segments, values)

    private fun whereIn(field: List<String>, values: List<Any?>): Query =
        values.map(Values::normalise).let { vs -> where(field) { x -> vs.any { Values.same(x, it) } } }

    fun whereArrayContains(field: String, value: Any): Query = Values.normalise(value).let { v ->
        where(Values.split(field)) { x -> x is List<*> && x.any { Values.same(it, v) } }
    }

    fun whereGreaterThan(field: String, value: Any): Query = Values.normalise(value).let { v ->
        where(Values.split(field)) { sameKind(it, v) && Values.compare(it, v) > 0 }
    }

    fun where(filter: Filter): Query = Query(db, collectionPath, filters + filter.test, orders, limit, fromEnd)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, collectionPath, filters, orders + (Values.split(field) to direction), limit, fromEnd)

    /**
     * A zero limit gives no documents and a negative one gives all; Firestore throws for any limit
     * that is not positive.
     */
    fun limit(limit: Long): Query = Query(db, collectionPath, filters, orders, limit, fromEnd = false)

    /**
     * Firestore rejects a limitToLast query that has no orderBy; this stub runs it over documents
     * in id order.
     */
    fun limitToLast(limit: Long): Query = Query(db, collectionPath, filters, orders, limit, fromEnd = true)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ db.run(this) }, { s -> s.documents.map { it.reference.path to it.data } }, listener)

    /** Filters, orders and limits [all] (the collection's documents, by id) as Firestore does:
     *  an ordered field must exist, ties go by document id in the last order's direction. */
    internal fun select(all: List<DocumentSnapshot>): List<DocumentSnapshot> {
        val kept = all.filter { d -> filters.all { it(d) } && orders.all { d.value(it.first) !== Values.MISSING } }
        val lastSign = if (orders.lastOrNull()?.second == Direction.DESCENDING) -1 else 1
        val sorted = if (orders.isEmpty()) kept else kept.sortedWith { a, b ->
            orders.firstNotNullOfOrNull { (f, dir) ->
                Values.compare(a.value(f), b.value(f)).takeIf { it != 0 }
                    ?.let { if (dir == Direction.DESCENDING) -it else it }
            } ?: (a.id.compareTo(b.id) * lastSign)
        }
        return when {
            limit < 0 -> sorted
            fromEnd -> sorted.takeLast(limit.toInt())
            else -> sorted.take(limit.toInt())
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    val id: String get() = collectionPath.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference =
        DocumentReference(db, FirebaseFirestore.checkPath("$collectionPath/$documentPath", document = true))

    /** A new document with a generated id. */
    fun document(): DocumentReference = document(FirebaseFirestore.newId())

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

/** A condition on a document's fields, for [Query.where]. */
class Filter private constructor(internal val test: (DocumentSnapshot) -> Boolean) {
    companion object {
        @JvmStatic fun equalTo(field: String, value: Any?): Filter = Values.normalise(value).let { v ->
            Filter { d -> d.value(Values.split(field)).let { it !== Values.MISSING && Values.same(it, v) } }
        }

        /** Keeps a document that meets any of [filters]. */
        @JvmStatic fun or(vararg filters: Filter): Filter = Filter { d -> filters.any { it.test(d) } }
    }
}

interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        /** Fields in the data replace their values; the document's other fields stay. */
        @JvmStatic fun merge(): SetOptions = MERGE
    }
}

/** Where a read comes from; the in-process store answers for each. */
enum class Source { SERVER }

class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        internal val DOCUMENT_ID = listOf("__name__")

        @JvmStatic fun documentId(): FieldPath = FieldPath(DOCUMENT_ID)
    }
}
