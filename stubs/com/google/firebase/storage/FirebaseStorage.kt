// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase). Objects
// are kept in memory in this process, by full path, instead of in a storage bucket.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentHashMap

/** Thrown (through a failed task) when a storage operation cannot be done, e.g. a missing object. */
class StorageException(message: String, cause: Throwable? = null) : Exception(message, cause)

class FirebaseStorage private constructor(
    /** The bucket named in download URLs. */
    val bucket: String
) {
    internal class StoredObject(val bytes: ByteArray, val token: String)

    /** Stored objects by full path without a leading slash, e.g. "ADS/MainImage/1.jpg". */
    private val objects = ConcurrentHashMap<String, StoredObject>()

    /** The bucket's root; [StorageReference.child] goes down from here. */
    val reference: StorageReference
        get() = StorageReference(this, "")

    /** The full paths of all stored objects, sorted. */
    fun paths(): List<String> = objects.keys.sorted()

    /** Removes every stored object (for tests that need an empty bucket). */
    fun clear() = objects.clear()

    internal fun store(path: String, obj: StoredObject) {
        objects[path] = obj
    }

    internal fun lookup(path: String): StoredObject? = objects[path]

    companion object {
        /** The app's default bucket name (the real one comes from google-services.json). */
        const val DEFAULT_BUCKET = "badr-city.appspot.com"

        /**
         * The bucket is fixed here, whereas the real getInstance takes its bucket from the default
         * FirebaseApp's options.
         */
        private val instance = FirebaseStorage(DEFAULT_BUCKET)

        /** The one shared instance, for the default bucket. */
        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        internal fun normalizePath(path: String): String =
            path.split('/').filter { it.isNotEmpty() }.joinToString("/")
    }
}
