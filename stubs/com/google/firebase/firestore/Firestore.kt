// Stand-in for Google's Firebase Firestore Android SDK (com.google.firebase.firestore), which no registry here serves.
// One shared in-memory database; results, write completions and snapshot events are delivered on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom

class FirebaseFirestore private constructor() {
    /** Documents by full path, e.g. "Categories/abc/SubCategories/def". */
    internal val docs = HashMap<String, Map<String, Any?>>()
    internal val listeners = ArrayList<QueryListener>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, checkPath(collectionPath, true))

    fun document(documentPath: String): DocumentReference = DocumentReference(this, checkPath(documentPath, false))

    /** Stand-in member for tests and the README's start: empties the database and drops its listeners. */
    fun clear() {
        docs.clear()
        listeners.clear()
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    /** Applies [change] to the document on the main looper (null result = deleted), fires listeners, then completes. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        // The task succeeds as soon as the change is applied in memory, whereas Firestore
        // completes a write task only once the backend accepts it, so offline writes stay pending
        // there.
        val source = TaskCompletionSource<Void>()
        post {
            val data = try {
                change(docs[path])
            } catch (e: FirebaseFirestoreException) {
                source.setException(e)
                return@post
            }
            if (data == null) docs.remove(path) else docs[path] = data
            val parent = path.substringBeforeLast('/')
            for (l in listeners.toList()) if (l.query.collectionPath == parent) l.refresh()
            source.setResult(null)
        }
        return source.task
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        internal fun checkPath(path: String, collection: Boolean): String {
            val segments = path.split('/')
            require(segments.none { it.isEmpty() }) { "Invalid path ($path). Paths must not be empty or contain // in them." }
            require((segments.size % 2 == 1) == collection) {
                if (collection) "Invalid collection reference. Collection references must have an odd number of segments, but $path has ${segments.size}"
                else "Invalid document reference. Document references must have an even number of segments, but $path has ${segments.size}"
            }
            return path
        }
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, FirebaseFirestore.checkPath("$path/$collectionPath", true))

    fun get(): Task<DocumentSnapshot> {
        val source = TaskCompletionSource<DocumentSnapshot>()
        firestore.post { source.setResult(DocumentSnapshot(this, firestore.docs[path])) }
        return source.task
    }

    /** Replaces the document; the object is read now, the write is applied on the main looper. */
    fun set(data: Any): Task<Void> {
        val encoded = Mapper.encodeDocument(data)
        return firestore.write(path) { encoded }
    }

    /**
     * The field name is stored as one literal key, so "a.b" makes a top-level field named a.b.
     * Firestore's update() reads dots as a path into nested maps.
     */
    fun update(field: String, value: Any?): Task<Void> {
        val encoded = Mapper.encode(value)
        return firestore.write(path) { old ->
            if (old == null) throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
            LinkedHashMap(old).apply { put(field, encoded) }
        }
    }

    fun delete(): Task<Void> = firestore.write(path) { null }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "DocumentReference($path)"
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
    private val orders: List<Pair<String, Direction>>,
    private val start: List<Any?>?,
    private val end: List<Any?>?
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to Mapper.encode(value)), orders, start, end)

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), start, end)

    /** Inclusive lower bound on the orderBy fields, in their order. */
    fun startAt(vararg fieldValues: Any?): Query = Query(firestore, collectionPath, filters, orders, cursor("startAt", fieldValues), end)

    /** Inclusive upper bound on the orderBy fields, in their order. */
    fun endAt(vararg fieldValues: Any?): Query = Query(firestore, collectionPath, filters, orders, start, cursor("endAt", fieldValues))

    private fun cursor(method: String, values: Array<out Any?>): List<Any?> {
        require(values.size <= orders.size) {
            "Too many arguments provided to $method(). The number of arguments must be less than or equal to the number of orderBy() clauses."
        }
        return values.map { Mapper.encode(it) }
    }

    fun get(): Task<QuerySnapshot> {
        val source = TaskCompletionSource<QuerySnapshot>()
        firestore.post {
            val docs = run()
            source.setResult(QuerySnapshot(docs, diff(emptyList(), docs)))
        }
        return source.task
    }

    /**
     * The MetadataChanges argument here, like the one to getDocumentChanges, is ignored. With
     * MetadataChanges.INCLUDE, Firestore also sends events when only metadata such as pending
     * writes changes; here events come only when the matched documents or their data change.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val registration = QueryListener(this, listener)
        firestore.listeners += registration
        firestore.post { registration.refresh() }
        return registration
    }

    /** The current matches, in query order. */
    internal fun run(): List<QueryDocumentSnapshot> {
        val prefix = "$collectionPath/"
        val result = ArrayList<QueryDocumentSnapshot>()
        for ((path, data) in firestore.docs) {
            if (!path.startsWith(prefix) || path.indexOf('/', prefix.length) >= 0) continue
            if (filters.any { (field, value) -> !data.containsKey(field) || Mapper.compare(data[field], value) != 0 }) continue
            if (orders.any { !data.containsKey(it.first) }) continue
            if (start != null && compareToCursor(data, start) < 0) continue
            if (end != null && compareToCursor(data, end) > 0) continue
            result += QueryDocumentSnapshot(DocumentReference(firestore, path), data)
        }
        result.sortWith { a, b -> order(a, b) }
        return result
    }

    private fun compareToCursor(data: Map<String, Any?>, cursor: List<Any?>): Int {
        for (i in cursor.indices) {
            val c = Mapper.compare(data[orders[i].first], cursor[i])
            if (c != 0) return if (orders[i].second == Direction.DESCENDING) -c else c
        }
        return 0
    }

    private fun order(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        for ((field, direction) in orders) {
            val c = Mapper.compare(a.stored!![field], b.stored!![field])
            if (c != 0) return if (direction == Direction.DESCENDING) -c else c
        }
        // Ties: by document path, in the direction of the last orderBy (ascending without one), as Firestore does.
        val c = Mapper.comparePaths(a.reference.path, b.reference.path)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -c else c
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList(), emptyList(), null, null) {

    /** A reference with a new random id (20 alphanumerics). */
    fun document(): DocumentReference {
        val id = CharArray(20) { ALPHABET[random.nextInt(ALPHABET.length)] }
        return document(String(id))
    }

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, FirebaseFirestore.checkPath("$collectionPath/$documentPath", false))

    private companion object {
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val stored: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = stored != null

    /** A new instance filled from the stored fields, or null when the document does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = stored?.let { Mapper.decode(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, data: Map<String, Any?>) :
    DocumentSnapshot(reference, data)

class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    private val changes: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = ArrayList(docs)

    val isEmpty: Boolean get() = docs.isEmpty()

    @Suppress("UNUSED_PARAMETER")
    fun getDocumentChanges(metadataChanges: MetadataChanges): List<DocumentChange> = changes

    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()
}

internal class QueryListener(val query: Query, private val listener: EventListener<QuerySnapshot>) : ListenerRegistration {
    private var last: List<QueryDocumentSnapshot>? = null
    private var active = true

    override fun remove() {
        active = false
        query.firestore.listeners.remove(this)
    }

    /** Delivers the first snapshot, and afterwards one whenever the result changed. */
    fun refresh() {
        if (!active) return
        val previous = last
        val now = query.run()
        val changes = diff(previous ?: emptyList(), now)
        last = now
        // The error argument is always null, so listeners never see a failure, whereas Firestore
        // can end a listen with an error such as a permission denial.
        if (previous == null || changes.isNotEmpty()) listener.onEvent(QuerySnapshot(now, changes), null)
    }
}

/**
 * The changes turning [old] into [new], each index relative to the list left by the previous change:
 * removals first, then additions and modifications in the new order. Documents whose data did not change
 * keep their relative order, so they never move; a changed document is put right after its nearest
 * predecessor (in the new order) whose place is already final.
 */
internal fun diff(old: List<QueryDocumentSnapshot>, new: List<QueryDocumentSnapshot>): List<DocumentChange> {
    val changes = ArrayList<DocumentChange>()
    val oldByPath = old.associateBy { it.reference.path }
    val newPaths = new.mapTo(HashSet()) { it.reference.path }
    val work = old.mapTo(ArrayList()) { it.reference.path }
    for (doc in old) {
        if (doc.reference.path in newPaths) continue
        val index = work.indexOf(doc.reference.path)
        work.removeAt(index)
        changes += DocumentChange(doc, DocumentChange.Type.REMOVED, index, -1)
    }
    val settled = HashSet<String>()
    for (doc in new) if (oldByPath[doc.reference.path]?.stored == doc.stored) settled += doc.reference.path
    for ((i, doc) in new.withIndex()) {
        val path = doc.reference.path
        if (path in settled) continue
        val before = oldByPath[path]
        var oldIndex = -1
        if (before != null) {
            oldIndex = work.indexOf(path)
            work.removeAt(oldIndex)
        }
        var newIndex = 0
        for (k in i - 1 downTo 0) {
            val p = new[k].reference.path
            if (p in settled) {
                newIndex = work.indexOf(p) + 1
                break
            }
        }
        work.add(newIndex, path)
        settled += path
        val type = if (before == null) DocumentChange.Type.ADDED else DocumentChange.Type.MODIFIED
        changes += DocumentChange(doc, type, oldIndex, newIndex)
    }
    return changes
}
