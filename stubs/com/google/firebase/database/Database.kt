// Stand-in for Firebase Realtime Database (com.google.firebase.database). The real SDK needs
// Google's servers; this is a small working in-memory database instead: one JSON tree per
// process, seeded from the JSON file that the system property "firebase.database.seed" names (no
// setting: empty). Only the members the app calls. Callbacks come on the main looper, as the real
// SDK delivers them.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.util.TreeMap

/** Child keys that are 32-bit integers come first, in numeric order, then the others as text. */
private val keyOrder = Comparator<String> { a, b ->
    val x = a.toIntOrNull()
    val y = b.toIntOrNull()
    when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

private val gson = Gson()
private val mainHandler: Handler get() = Handler(Looper.getMainLooper())

private fun split(path: String): List<String> = path.split("/").filter { it.isNotEmpty() }

/** A stored value: String, Long, Double, Boolean or a non-empty key-ordered map of them. */
private fun normalize(value: Any?): Any? = when (value) {
    null -> null
    is String, is Boolean -> value
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Float, is Double -> (value as Number).toDouble().let { d ->
        if (d == Math.rint(d) && Math.abs(d) < 9.0E15) d.toLong() else d
    }
    is Map<*, *> ->
        if (value == ServerValue.TIMESTAMP) System.currentTimeMillis()
        else TreeMap<String, Any?>(keyOrder).apply {
            value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } }
        }.takeIf { it.isNotEmpty() }
    is List<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v })
    is JsonElement -> fromJson(value)
    else -> fromJson(gson.toJsonTree(value))
}

private fun fromJson(element: JsonElement): Any? = when {
    element.isJsonObject -> normalize(element.asJsonObject.entrySet().associate { it.key to it.value })
    element.isJsonArray -> normalize(element.asJsonArray.toList())
    element.isJsonNull -> null
    element.asJsonPrimitive.isBoolean -> element.asBoolean
    element.asJsonPrimitive.isNumber -> normalize(element.asDouble)
    else -> element.asString
}

private fun copy(value: Any?): Any? =
    if (value is Map<*, *>) TreeMap<String, Any?>(keyOrder).apply { value.forEach { (k, v) -> put(k as String, copy(v)) } }
    else value

/** The server's part: the tree, and the child listeners that later writes reach. */
private object Tree {
    private var root: Any? = System.getProperty("firebase.database.seed")
        ?.let { File(it) }?.takeIf { it.isFile }
        ?.let { fromJson(JsonParser.parseString(it.readText())) }

    private class Registration(val query: Query, val listener: ChildEventListener, var known: Map<String, Any?>)
    private val registrations = mutableListOf<Registration>()

    @Synchronized
    fun read(segments: List<String>): Any? {
        var node = root
        for (s in segments) node = (node as? Map<*, *>)?.get(s)
        return copy(node)
    }

    @Synchronized
    fun write(segments: List<String>, value: Any?) {
        root = put(root, segments, normalize(value))
        registrations.forEach { notify(it) }
    }

    private fun put(node: Any?, segments: List<String>, value: Any?): Any? {
        if (segments.isEmpty()) return value
        val map = (node as? TreeMap<String, Any?>) ?: TreeMap<String, Any?>(keyOrder)
        val child = put(map[segments[0]], segments.drop(1), value)
        if (child == null) map.remove(segments[0]) else map[segments[0]] = child
        return map.takeIf { it.isNotEmpty() }
    }

    @Synchronized
    fun register(query: Query, listener: ChildEventListener) {
        val registration = Registration(query, listener, emptyMap())
        registrations.add(registration)
        notify(registration)
    }

    @Synchronized
    fun unregister(listener: ChildEventListener) {
        registrations.removeAll { it.listener === listener }
    }

    /** Tells one listener which children were added, changed or removed since it last heard. */
    private fun notify(registration: Registration) {
        val now = registration.query.children(read(registration.query.segments))
        val before = registration.known
        registration.known = now
        var previous: String? = null
        now.forEach { (key, value) ->
            val snapshot = DataSnapshot(key, value)
            val previousKey = previous
            when {
                key !in before -> post(registration) { it.onChildAdded(snapshot, previousKey) }
                before[key] != value -> post(registration) { it.onChildChanged(snapshot, previousKey) }
            }
            previous = key
        }
        before.filterKeys { it !in now }.forEach { (key, value) ->
            post(registration) { it.onChildRemoved(DataSnapshot(key, value)) }
        }
    }

    /** A listener removed before its callback runs hears nothing more. */
    private fun post(registration: Registration, callback: (ChildEventListener) -> Unit) {
        mainHandler.post {
            if (synchronized(this) { registration in registrations }) callback(registration.listener)
        }
    }
}

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference get() = DatabaseReference(emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(split(path))

    companion object {
        private val shared by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared
    }
}

open class Query internal constructor(
    internal val segments: List<String>,
    private val orderBy: String? = null,
    private val equalToValue: String? = null,
    private val limitLast: Int? = null,
) {
    fun orderByChild(path: String): Query = Query(segments, path, equalToValue, limitLast)

    fun equalTo(value: String?): Query = Query(segments, orderBy, value, limitLast)

    fun limitToLast(limit: Int): Query = Query(segments, orderBy, equalToValue, limit)

    /** The children this query selects from the node's value, in key order. */
    internal fun children(node: Any?): Map<String, Any?> {
        var entries = (node as? Map<*, *>)?.entries?.map { it.key as String to it.value } ?: emptyList()
        if (orderBy != null && equalToValue != null) {
            entries = entries.filter { DataSnapshot(it.first, it.second).child(orderBy).value == equalToValue }
        }
        if (limitLast != null) entries = entries.takeLast(limitLast)
        return entries.toMap(LinkedHashMap())
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val node = Tree.read(segments)
        val value = if (orderBy == null && limitLast == null) node else normalize(children(node))
        val snapshot = DataSnapshot(segments.lastOrNull(), value)
        mainHandler.post { listener.onDataChange(snapshot) }
    }

    /** Existing children are reported first, then children written later under this path. */
    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        Tree.register(this, listener)
        return listener
    }

    fun removeEventListener(listener: ChildEventListener) = Tree.unregister(listener)
}

class DatabaseReference internal constructor(segments: List<String>) : Query(segments) {
    val path: String get() = "/" + segments.joinToString("/")

    fun child(pathString: String): DatabaseReference = DatabaseReference(segments + split(pathString))

    /** Maps and scalars; null deletes; ServerValue.TIMESTAMP becomes the current time in ms. */
    fun setValue(value: Any?): Task<Void> {
        Tree.write(segments, value)
        return Tasks.forResult(null)
    }
}

class DataSnapshot internal constructor(val key: String?, private val data: Any?) {
    val value: Any? get() = data

    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    val childrenCount: Long get() = ((data as? Map<*, *>)?.size ?: 0).toLong()

    fun exists(): Boolean = data != null

    fun hasChildren(): Boolean = childrenCount > 0

    fun child(path: String): DataSnapshot {
        val segments = split(path)
        var node = data
        for (s in segments) node = (node as? Map<*, *>)?.get(s)
        return DataSnapshot(segments.lastOrNull() ?: key, node)
    }

    /**
     * A missing value gives null. Numbers convert to any number type (Long and Int cut a fraction
     * off); any other value of another type than the one asked for throws DatabaseException, as
     * the real SDK does.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? {
        val v = data ?: return null
        val number = v as? Number
        val result: Any? = when (valueType) {
            String::class.java -> v as? String
            Long::class.javaObjectType, Long::class.javaPrimitiveType -> number?.toLong()
            Double::class.javaObjectType, Double::class.javaPrimitiveType -> number?.toDouble()
            Int::class.javaObjectType, Int::class.javaPrimitiveType ->
                number?.takeIf { it.toDouble() in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }?.toInt()
            Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> v as? Boolean
            else -> if (v is Map<*, *>) runCatching { gson.fromJson(gson.toJsonTree(v), valueType) }.getOrNull() else null
        }
        return (result ?: throw DatabaseException("Failed to convert a value of type ${v.javaClass.name} to ${valueType.name}")) as T
    }
}

class DatabaseError internal constructor(val code: Int, val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
