// Stand-in for Firebase Firestore: snapshots, field values and errors of the database kept in the
// app's process (see FirebaseFirestore.kt). Only the members the app calls.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

/** A document as it was when read; [data] is null when the document does not exist. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    /** A dotted [field] names a field inside maps. */
    fun contains(field: String): Boolean = value(Values.split(field)) !== Values.MISSING

    operator fun get(field: String): Any? = value(Values.split(field)).takeIf { it !== Values.MISSING }

    fun getString(field: String): String? = typed(field)
    fun getBoolean(field: String): Boolean? = typed(field)
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()
    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()
    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? =
        get(field)?.let { it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}") }

    internal fun value(path: List<String>): Any? =
        if (path == FieldPath.DOCUMENT_ID) id else Values.getPath(data, path)
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
    fun size(): Int = documents.size
}

/** Values that a write works out from the field's current value when it is applied. */
class FieldValue private constructor(internal val apply: (current: Any?) -> Any?) {
    companion object {
        /**
         * Uses the device clock at the moment the write is applied. The real value is set by the
         * server, and pending local snapshots read it as null by default.
         */
        @JvmStatic fun serverTimestamp(): FieldValue = FieldValue { Timestamp.now() }

        @JvmStatic fun delete(): FieldValue = FieldValue { Values.MISSING }

        @JvmStatic fun increment(l: Long): FieldValue = FieldValue { c ->
            when (c) { is Long -> c + l; is Number -> c.toDouble() + l; else -> l }
        }

        @JvmStatic fun increment(l: Double): FieldValue = FieldValue { c -> ((c as? Number)?.toDouble() ?: 0.0) + l }

        /** Adds each element not already in the array (the field becomes an array if it isn't one). */
        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = FieldValue { c ->
            val list = ArrayList((c as? List<*>).orEmpty())
            elements.map(Values::normalise).forEach { e -> if (list.none { Values.same(it, e) }) list += e }
            list
        }

        /** Removes every instance of each element from the array. */
        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = FieldValue { c ->
            val gone = elements.map(Values::normalise)
            (c as? List<*>).orEmpty().filter { x -> gone.none { Values.same(x, it) } }
        }
    }
}

/**
 * Takes any latitude and longitude. The real GeoPoint throws IllegalArgumentException for a
 * latitude outside -90..90 or a longitude outside -180..180.
 */
class GeoPoint(val latitude: Double, val longitude: Double) {
    override fun equals(other: Any?) = other is GeoPoint && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()
    override fun toString() = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    /**
     * Only these two codes exist here, where the real enum has many more.
     */
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}

/** How values are stored, copied, compared and written: integers as Long, decimals as Double,
 *  maps as LinkedHashMap<String, Any?>, arrays as lists, dates as Timestamp. */
internal object Values {
    /** A field that is absent, or one to delete. */
    val MISSING = Any()

    fun split(field: String): List<String> = field.split('.')

    fun normalise(v: Any?): Any? = when (v) {
        null, is String, is Boolean, is Long, is Double, is Timestamp, is GeoPoint, is DocumentReference -> v
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Number -> v.toDouble()
        is CharSequence, is Char -> v.toString()
        is java.util.Date -> Timestamp(v)
        is Enum<*> -> v.name
        is FieldValue -> throw IllegalArgumentException("FieldValue is not allowed inside an array")
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { mergeInto(it, v) }
        is Iterable<*> -> v.map(::normalise)
        is Array<*> -> v.map(::normalise)
        else -> normalise(asMap(v))
    }

    /** A map as is; another object as the map of its getters (getX and isX give x). */
    fun asMap(o: Any): Map<*, *> = o as? Map<*, *> ?: o.javaClass.methods
        .filter { m ->
            m.parameterCount == 0 && m.declaringClass != Any::class.java &&
                !java.lang.reflect.Modifier.isStatic(m.modifiers) &&
                (m.name.length > 3 && m.name.startsWith("get") ||
                    m.name.length > 2 && m.name.startsWith("is") && m.returnType == java.lang.Boolean.TYPE)
        }
        .associate { m -> m.name.removePrefix(if (m.name.startsWith("is")) "is" else "get").replaceFirstChar(Char::lowercaseChar) to m.invoke(o) }

    /** Writes [src] into [target]: maps are merged field by field, FieldValues applied to what is there. */
    fun mergeInto(target: MutableMap<String, Any?>, src: Map<*, *>) {
        for ((k, v) in src) {
            val key = k.toString()
            val next = if (v is Map<*, *>) {
                LinkedHashMap<String, Any?>().also { m ->
                    @Suppress("UNCHECKED_CAST") (target[key] as? Map<String, Any?>)?.let(m::putAll)
                    mergeInto(m, v)
                }
            } else resolve(v, target[key])
            if (next === MISSING) target.remove(key) else target[key] = next
        }
    }

    private fun resolve(v: Any?, current: Any?): Any? = if (v is FieldValue) v.apply(current) else normalise(v)

    /** update()'s pairs: dotted keys name fields inside maps. */
    fun updates(data: Map<String, Any?>): List<Pair<List<String>, Any?>> = data.map { (k, v) -> split(k) to v }

    /** Sets [path] in [target] to [v] (which replaces a map value whole), making the maps on the way. */
    @Suppress("UNCHECKED_CAST")
    fun putPath(target: MutableMap<String, Any?>, path: List<String>, v: Any?) {
        var m = target
        for (s in path.dropLast(1)) {
            m = m[s] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { m[s] = it }
        }
        val next = resolve(v, m[path.last()])
        if (next === MISSING) m.remove(path.last()) else m[path.last()] = next
    }

    fun getPath(data: Map<String, Any?>?, path: List<String>): Any? {
        var cur: Any? = data ?: return MISSING
        for (s in path) {
            val m = cur as? Map<*, *> ?: return MISSING
            if (!m.containsKey(s)) return MISSING
            cur = m[s]
        }
        return cur
    }

    fun copy(m: Map<String, Any?>): LinkedHashMap<String, Any?> = m.mapValuesTo(LinkedHashMap()) { (_, v) -> copyValue(v) }

    @Suppress("UNCHECKED_CAST")
    private fun copyValue(v: Any?): Any? = when (v) {
        is Map<*, *> -> copy(v as Map<String, Any?>)
        is List<*> -> v.map(::copyValue)
        else -> v
    }

    /** Firestore's order of types: null, booleans, numbers, timestamps, strings, references, points, arrays, maps. */
    fun order(v: Any?): Int = when (v) {
        null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4
        is DocumentReference -> 6; is GeoPoint -> 7; is List<*> -> 8; is Map<*, *> -> 9; else -> 5
    }

    fun compare(a: Any?, b: Any?): Int {
        val byType = order(a).compareTo(order(b))
        if (byType != 0) return byType
        // Double.compareTo sorts NaN above every other number. Firestore sorts NaN before all
        // other numbers, so ordered queries on NaN fields come out differently.
        return when (a) {
            null -> 0
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is GeoPoint -> compareValuesBy(a, b as GeoPoint, { it.latitude }, { it.longitude })
            is List<*> -> (b as List<*>).let { bl ->
                a.zip(bl).firstNotNullOfOrNull { (x, y) -> compare(x, y).takeIf { it != 0 } } ?: a.size.compareTo(bl.size)
            }
            else -> if (a == b) 0 else a.toString().compareTo(b.toString()).takeIf { it != 0 } ?: 1
        }
    }

    fun same(a: Any?, b: Any?) = compare(a, b) == 0
}
