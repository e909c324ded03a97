// Stand-in for com.google.firebase.storage.StorageReference: a path in the in-memory bucket of
// the FirebaseStorage stand-in, which can be uploaded to and asked for its download URL.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class StorageReference internal constructor(
    internal val storage: FirebaseStorage,
    /** Full path without a leading slash; "" is the root. */
    internal val fullPath: String
) {
    /** The full path, with a leading slash, e.g. "/ADS/MainImage/1.jpg"; "/" for the root. */
    val path: String
        get() = "/$fullPath"

    /** A reference below this one; [pathString] may hold several "/"-separated segments. */
    fun child(pathString: String): StorageReference {
        require(pathString.isNotEmpty()) { "childName cannot be null or empty" }
        return StorageReference(storage, FirebaseStorage.normalizePath("$fullPath/$pathString"))
    }

    /**
     * Uploads the content behind [uri]. The upload runs later on the main looper, after the
     * caller has added its listeners: the content is read through the application's
     * ContentResolver and stored under this reference's path.
     */
    fun putFile(uri: Uri): UploadTask {
        check(fullPath.isNotEmpty()) { "Cannot upload to the root of the bucket" }
        val task = UploadTask(this, uri)
        // Unlike the real upload, which streams in chunks on background threads, the whole file is
        // read and stored here in one main-looper turn.
        Handler(Looper.getMainLooper()).post { task.run() }
        return task
    }

    /**
     * The https URL the stored object is served from; the task fails with a [StorageException]
     * if nothing is stored at this path.
     */
    val downloadUrl: Task<Uri>
        get() {
            // Answered at once from memory as an already finished task, whereas the real one asks
            // the server and completes later.
            val obj = storage.lookup(fullPath)
                ?: return Tasks.forException(StorageException("Object does not exist at location: $path"))
            val url = "https://firebasestorage.googleapis.com/v0/b/${storage.bucket}/o/" +
                Uri.encode(fullPath) + "?alt=media&token=" + obj.token
            return Tasks.forResult(Uri.parse(url))
        }

    override fun equals(other: Any?): Boolean =
        other is StorageReference && other.storage === storage && other.fullPath == fullPath

    override fun hashCode(): Int = fullPath.hashCode()

    override fun toString(): String = "gs://${storage.bucket}/$fullPath"
}
